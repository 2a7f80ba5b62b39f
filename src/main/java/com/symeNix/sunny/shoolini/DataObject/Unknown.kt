package com.symeNix.sunny.shoolini.DataObject

/**
 * Not a data class, so equals and hashCode compare identity, not field values.
 */
class Unknown(
    val route_name:String,
    val latitude: String
)
