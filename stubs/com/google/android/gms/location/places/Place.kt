// Stand-in for Google Play services' Place: the place handed back by PlacePicker.
package com.google.android.gms.location.places

import com.google.android.gms.maps.model.LatLng

class Place(val latLng: LatLng)
