/*
 * Runs a foreground service that streams device location to the rest of the app through local
 * broadcasts. onCreate shows the persistent notification, builds a GoogleApiClient and starts
 * connecting it. Once onConnected fires, it checks location permission, builds a high-accuracy
 * request and registers this service as the listener. Each fix then reaches onLocationChanged,
 * which stores it and broadcasts it under the action "FOUND_LOCATION" with the extra
 * "LOCATION_HERE". onDestroy unregisters the listener only while the client is connected, then
 * disconnects it.
 */
package com.symeNix.sunny.shoolini.Attandence

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.symeNix.sunny.shoolini.R

class AttendanceGoogleService : Service(), GoogleApiClient.ConnectionCallbacks,
        LocationListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Passed to startForeground, which does not accept an id of 0.
     */
    private val NOTIFICATION_ID = 1
    private lateinit var googleClient: GoogleApiClient
    /**
     * Seeded from getLastLocation in onConnected, which can return null, and then replaced by
     * every update.
     */
    private var myLocation: Location? = null
    /**
     * Assigned only in onConnected, after the permission check passes.
     */
    private lateinit var locationRequest: LocationRequest

    /**
     * Returning null means the service can be started but never bound.
     */
    override fun onBind(arg0: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        // Creating notification channel and creating notification
        val notification = createNotification()

        // Starting the service in the foreground with notification
        startForeground(NOTIFICATION_ID, notification)

        // Building the GoogleApi client
        googleClient = GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()
        // Connecting is asynchronous: the outcome arrives later in onConnected or
        // onConnectionFailed, both registered above.
        googleClient.connect()
    }

    private fun createNotification(): Notification {
        val notificationIntent = Intent(this, Attendance::class.java)
        // FLAG_IMMUTABLE is passed from API 23 on; older versions get no flags.
        val intent = if (Build.VERSION.SDK_INT >= 23) {
            PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        }else {
            PendingIntent.getActivity(this, 0, notificationIntent, 0)
        }
        val notification: Notification
        notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Calling createNotificationChannel again with the same id "1" does not add a second
            // channel, so a repeated onCreate is harmless.
            val notificationChannel = NotificationChannel("1", "Location", NotificationManager.IMPORTANCE_DEFAULT)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(notificationChannel)
            Notification.Builder(this, notificationChannel.id)
                    .setContentTitle("Shoolini Searching For Location")
                    .setContentText("Service is running in the foreground only")
                    .setSmallIcon(R.mipmap.ic_new_icon)
                    .setContentIntent(intent)
                    .build()
        } else {
            // Before Android O there are no channels, so the builder takes no channel id.
            Notification.Builder(this)
                    .setContentTitle("Shoolini Searching For Location")
                    .setContentText("Service is running in the foreground only")
                    .setSmallIcon(R.mipmap.ic_new_icon)
                    .setContentIntent(intent)
                    .build()
        }
        return notification
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY
    }

    override fun onConnected(bundle: Bundle?) {
        // Updates are requested when at least one of fine or coarse location is granted. If both
        // are denied, it returns and the notification stays up with no updates. Below API 23,
        // permissions are granted at install, so the check is skipped.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 1000 // Updating Location after every 1000ms, i.e. 1 second
        locationRequest.fastestInterval = 1000 // If location is available early, then update early
        myLocation = LocationServices.FusedLocationApi.getLastLocation(googleClient)
        Log.d("Attendance", "Fused api connected")
        LocationServices.FusedLocationApi.requestLocationUpdates(googleClient, locationRequest, this)
    }

    /**
     * The location is nullable, and a null value is stored and broadcast as it is.
     */
    override fun onLocationChanged(location: Location?) {
        myLocation = location
        val intent = Intent("FOUND_LOCATION")
        intent.putExtra("LOCATION_HERE", location)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    override fun onDestroy() {
        // The client must be connected to remove updates, so the call is skipped after a failed or
        // lost connection.
        if (googleClient.isConnected) LocationServices.FusedLocationApi.removeLocationUpdates(googleClient, this)
        googleClient.disconnect()
        super.onDestroy()
    }

    override fun onConnectionSuspended(i: Int) {}

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        // A failed connection is only logged, so no location updates will arrive.
        Log.e("Attendance", "Debug - connection to location services failed")
    }
}
