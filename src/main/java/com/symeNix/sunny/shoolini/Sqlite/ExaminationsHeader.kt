package com.symeNix.sunny.shoolini.Sqlite

/**
 * One exam in one room, as read by DbHelper.getAllExams(). Equal headers are the same exam.
 */
data class ExaminationsHeader(val exam_date: String?, val room_name: String?, val room_detail_id: String?,
                              val name: String?, val start_time: String, val end_time: String,
                              val exam_id: String?)
