package com.symeNix.sunny.shoolini.Sqlite

/**
 * A user to store through DbHelper.insertOrUpdate.
 */
data class UsersObj(val user_id: String, val status: String?, val image: String?)
