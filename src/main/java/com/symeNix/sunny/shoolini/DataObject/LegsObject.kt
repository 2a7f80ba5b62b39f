/*
 * One leg of a route, holding its steps, a distance and a duration.
 */
package com.symeNix.sunny.shoolini.DataObject

data class LegsObject(
    val steps: List<StepsObject>,
    val distance: DistanceObject,
    val duration: DurationObject
)
