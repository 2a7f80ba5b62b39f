/*
 * Carries a polyline's points as one String, not a coordinate list.
 */
package com.symeNix.sunny.shoolini.DataObject

data class PolylineObject(val points: String)
