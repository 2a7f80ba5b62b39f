package com.symeNix.sunny.shoolini.Sqlite

/**
 * One row of the Users table, columns in table order.
 */
data class Users(val id: Long?, val user_id: String?, val status: String?, val image: String?)
