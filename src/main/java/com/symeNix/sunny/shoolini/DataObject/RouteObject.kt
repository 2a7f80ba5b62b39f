/*
 * Holds a route as an ordered list of LegsObject entries.
 */
package com.symeNix.sunny.shoolini.DataObject

data class RouteObject(val legs: List<LegsObject>)
