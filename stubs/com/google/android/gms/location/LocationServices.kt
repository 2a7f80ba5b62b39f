// Stand-in for Google Play services' LocationServices (FusedLocationApi, SettingsApi) and LocationRequest: hands on
// to Android's LocationManager, so a run or a Robolectric test sets the position through it (ShadowLocationManager).
package com.google.android.gms.location

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status

class LocationRequest {
    var interval = 3600000L
    var fastestInterval = 600000L
    var priority = 102

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        @JvmStatic fun create() = LocationRequest()
    }
}

object LocationServices {
    @JvmField val API = Api()

    private fun manager(client: GoogleApiClient?) =
        client!!.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    object FusedLocationApi {
        fun getLastLocation(client: GoogleApiClient?): Location? {
            val manager = manager(client)
            return manager.allProviders.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        }

        fun requestLocationUpdates(client: GoogleApiClient?, request: LocationRequest?, listener: LocationListener?) {
            val l = listener!!
            val manager = manager(client)
            val relay = android.location.LocationListener { l.onLocationChanged(it) }
            client!!.locationListeners.put(l, relay)?.let { manager.removeUpdates(it) }
            // Priority and fastestInterval are ignored, and every provider except the passive one
            // is asked at the request's interval. The fused provider instead chooses its sources
            // by priority.
            for (provider in manager.allProviders) if (provider != LocationManager.PASSIVE_PROVIDER)
                manager.requestLocationUpdates(provider, request!!.interval, 0f, relay, Looper.getMainLooper())
        }

        fun removeLocationUpdates(client: GoogleApiClient?, listener: LocationListener?) {
            client!!.locationListeners.remove(listener)?.let { manager(client).removeUpdates(it) }
        }
    }

    object SettingsApi {
        fun checkLocationSettings(client: GoogleApiClient?, request: LocationSettingsRequest): PendingResult<LocationSettingsResult> {
            val manager = manager(client)
            val on = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            val status = if (on) Status(LocationSettingsStatusCodes.SUCCESS)
                else Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            return PendingResult(LocationSettingsResult(status))
        }
    }
}
