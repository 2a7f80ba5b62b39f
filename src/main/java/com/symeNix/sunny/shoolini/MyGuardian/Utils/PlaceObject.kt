/*
 * Immutable value holding a place's name, description and identifier for search results.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Utils

data class PlaceObject(
    val name : String,
    val description : String,
    val placeId: String
)
