/*
 * Holds a distance as display text with its integer value.
 */
package com.symeNix.sunny.shoolini.DataObject

data class DistanceObject(
    val text: String,
    val value: Int
)
