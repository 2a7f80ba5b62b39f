/*
 * Pairs a stop name with its position String, and equality is by reference, since this is not a
 * data class.
 */
package com.symeNix.sunny.shoolini.DataObject

class Stoppage(
    val name:String,
    val position: String
)
