// Stand-in for Google Play services' BitmapDescriptor and BitmapDescriptorFactory: keeps the drawable's resource id.
package com.google.android.gms.maps.model

class BitmapDescriptor(val resourceId: Int)

object BitmapDescriptorFactory {
    @JvmStatic fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId)
}
