/*
 * Gets location fixes from a platform provider and rebroadcasts each new fix inside the app.
 * getLocation registers this object as a listener and returns the last known fix at once. Later
 * fixes arrive in onLocationChanged and go out as a local broadcast. The system service and
 * broadcast manager come from the context given to the constructor rather than from the service
 * itself. isMockLocationOn is a separate check a caller can run on any fix.
 */
package com.symeNix.sunny.shoolini.Utils

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class LocationService(val context : Context) : Service(), LocationListener {

    private var MIN_DISTANCE_FOR_UPDATE : Float = 0f
    private lateinit var locationManager : LocationManager
    private val MIN_TIME_FOR_UPDATE : Long = 1000 * 60 * 1

    /**
     * Registers for updates with zero minimum time and distance, then returns the cached fix,
     * which can be null. Any exception, such as a missing location permission, is printed and
     * gives null.
     */
    fun getLocation(provider:String): Location? {

        try {
            Log.e("INSIDE SERVICE","YES")

            locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if(locationManager.isProviderEnabled(provider))
            {
                locationManager.requestLocationUpdates(provider,
                        0,
                        0f,
                        this)
                return locationManager.getLastKnownLocation(provider)
            }

        } catch (e : Exception){
            e.printStackTrace()
        }
    return null
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Receivers must register for the "FOUND_LOCATION" action and read the fix from the
     * "LOCATION_HERE" extra.
     */
    override fun onLocationChanged(location: Location) {
        val intent = Intent("FOUND_LOCATION")
        intent.putExtra("LOCATION_HERE",location)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun isMockLocationOn(context: Context, location: Location) : Boolean
    {
        // Below API 18, any value of the global mock-location setting other than "0" counts as on.
        // From 18 up, the fix's own flag is used.
        if (Build.VERSION.SDK_INT < 18)
        {
            return !Settings.Secure.getString(context.contentResolver,
                            Settings.Secure.ALLOW_MOCK_LOCATION).equals("0")
        }
        else
        {
            return location.isFromMockProvider
        }
    }

    override fun onProviderEnabled(provider: String) {
    }
    override fun onProviderDisabled(provider: String) {
    }
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {
    }
}
