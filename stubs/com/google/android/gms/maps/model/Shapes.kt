// Stand-in for Google Play services' Polyline, PolylineOptions, Circle and CircleOptions: keep what the code sets;
// remove() takes the shape off its GoogleMap.
package com.google.android.gms.maps.model

import android.graphics.Color
import com.google.android.gms.maps.GoogleMap

/**
 * Shapes keep their options, and remove() takes each shape out of its GoogleMap's list.
 */
class PolylineOptions {
    val points = ArrayList<LatLng>()
    var width = 10f
        private set
    var color = Color.BLACK
        private set
    var isGeodesic = false
        private set

    fun width(width: Float) = apply { this.width = width }
    fun color(color: Int) = apply { this.color = color }
    fun geodesic(geodesic: Boolean) = apply { isGeodesic = geodesic }
    fun add(vararg points: LatLng) = apply { this.points.addAll(points) }
    fun addAll(points: Iterable<LatLng>) = apply { this.points.addAll(points) }
}

class Polyline(private val map: GoogleMap, val options: PolylineOptions) {
    fun remove() {
        map.polylines.remove(this)
    }
}

class CircleOptions {
    internal var center: LatLng? = null
    internal var radius = 0.0
    internal var fillColor = Color.TRANSPARENT
    internal var strokeColor = Color.BLACK
    internal var strokeWidth = 10f

    fun center(center: LatLng) = apply { this.center = center }
    fun radius(radius: Double) = apply { this.radius = radius }
    fun fillColor(color: Int) = apply { fillColor = color }
    fun strokeColor(color: Int) = apply { strokeColor = color }
    fun strokeWidth(width: Float) = apply { strokeWidth = width }
}

class Circle(private val map: GoogleMap, options: CircleOptions) {
    var center = options.center
    var radius = options.radius
    var fillColor = options.fillColor
    /**
     * This is fixed here, but the maps library's Circle can change its stroke colour and width.
     */
    val strokeColor = options.strokeColor
    val strokeWidth = options.strokeWidth

    fun remove() {
        map.circles.remove(this)
    }
}
