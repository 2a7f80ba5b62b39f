/*
 * Wraps one PolylineObject, so a step's path is its points String.
 */
package com.symeNix.sunny.shoolini.DataObject

data class StepsObject(val polyline: PolylineObject)
