package com.symeNix.sunny.shoolini.Sqlite

/**
 * One row of the Students table, columns in table order. attendance_status is 1 when present.
 */
data class Students(val id: Long?, val room_detail_id: Long?, val exam_id: String?, val student_id: String?,
                    val admission_no: String?, val student_name: String?, val attendance_status: Long?,
                    val is_allowed: Long?)
