/*
 * Holds a duration as display text with its integer value.
 */
package com.symeNix.sunny.shoolini.DataObject

data class DurationObject(
    val text: String,
    val value: Int
)
