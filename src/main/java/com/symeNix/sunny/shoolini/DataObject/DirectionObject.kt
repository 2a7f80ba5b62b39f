/*
 * Directions reply holding a list of routes and a status string.
 */
package com.symeNix.sunny.shoolini.DataObject

data class DirectionObject(
    val routes: List<RouteObject>,
    val status: String
)
