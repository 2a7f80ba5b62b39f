package com.symeNix.sunny.shoolini.Sqlite

/**
 * Columns of DbHelper.allExams(): room_detail_id, name, code, start_time, end_time.
 */
data class ExaminationsHeaders(val room_detail_id: String?, val name: String?, val code: String?,
                               val start_time: String?, val end_time: String?)
