// Stand-in for Google Play services' LocationSettingsRequest, LocationSettingsResult and LocationSettingsStatusCodes
// (checked by LocationServices.SettingsApi against Android's LocationManager).
package com.google.android.gms.location

import com.google.android.gms.common.api.Status

class LocationSettingsRequest private constructor() {
    class Builder {
        fun addLocationRequest(request: LocationRequest) = this
        fun setAlwaysShow(show: Boolean) = this
        fun setNeedBle(needBle: Boolean) = this
        fun build() = LocationSettingsRequest()
    }
}

class LocationSettingsResult(val status: Status)

object LocationSettingsStatusCodes {
    const val SUCCESS = 0
    const val RESOLUTION_REQUIRED = 6
    const val SETTINGS_CHANGE_UNAVAILABLE = 8502
}
