// Stand-in for Google Play services' CameraUpdateFactory and CameraUpdate: each update maps the camera position to the
// new one (newLatLngBounds centres the bounds and keeps the zoom).
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

class CameraUpdate internal constructor(private val update: (CameraPosition) -> CameraPosition) {
    fun applyTo(camera: CameraPosition) = update(camera)
}

object CameraUpdateFactory {
    @JvmStatic fun newLatLng(latLng: LatLng) = CameraUpdate { CameraPosition(latLng, it.zoom, it.tilt, it.bearing) }
    @JvmStatic fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate { CameraPosition(latLng, zoom, it.tilt, it.bearing) }
    @JvmStatic fun newCameraPosition(camera: CameraPosition) = CameraUpdate { camera }
    @JvmStatic fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = newLatLng(bounds.center)
    @JvmStatic fun zoomTo(zoom: Float) = CameraUpdate { CameraPosition(it.target, zoom, it.tilt, it.bearing) }
}
