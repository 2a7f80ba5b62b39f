/*
 * Tracks the device's location through Google Play services, posts each significant move through
 * Manager, and while a trip is active checks for arrival or drift away from the planned route.
 * onCreate builds the client and Manager, onStartCommand connects, and onConnected then starts
 * location and activity-recognition updates that feed onLocationChanged. Other components bind and
 * send Messenger messages whose what codes CallHandler dispatches; the companion keeps the live
 * instance so those static calls reach it. Map changes reach the screen only when the current
 * activity is the Guardian activity. A Timer polls session data every 15 seconds between start and
 * stop requests.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Utils

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.preference.PreferenceManager
import android.util.Log

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.symeNix.sunny.shoolini.MyGuardian.Activity.LocationIntent
import com.symeNix.sunny.shoolini.MyGuardian.Handlers.Manager

import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

class BackgroundService : Service(), GoogleApiClient.ConnectionCallbacks, LocationListener, GoogleApiClient.OnConnectionFailedListener {

    private lateinit var googleClient: GoogleApiClient
    private lateinit var locationRequest: LocationRequest
    private lateinit var sharedPref: SharedPreferences
    private var myLocation : Location? = null
    /**
     * Points recorded on each accepted fix while a trip slug is set; created lazily, cleared by
     * message 6, and seeded with the stored origin by drawWalkingRoute when empty.
     */
    private var walkerRoute : ArrayList<LatLng>? = null
    /**
     * When true, each new point is also pushed to the activity as it arrives; message 5 sets it,
     * while message 6 and drawWalkingRoute clear it.
     */
    private var shouldUpdateWalkerRoute: Boolean = false
    private var backgroundService: BackgroundService? = null
    /**
     * The binder of this Messenger is what onBind hands to clients, so their Message objects
     * arrive in CallHandler.handleMessage.
     */
    private val messenger = Messenger(CallHandler())
    private var sessionDataTimer: Timer? = null
    /**
     * Starts true so the first fix found outside the corridor raises a ping; it then records
     * whether the last checked fix was inside.
     */
    private var wasInsideGeofence = true

    override fun onBind(intent: Intent?): IBinder {
        Log.e("The binder is =>", messenger.binder.toString())
        return messenger.binder
    }


    override fun onConnectionFailed(p0: ConnectionResult) {

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e("Background service => ", "TRUE")
        // The client is only built in onCreate; connecting here leads to onConnected once Play
        // services is ready.
        googleClient.connect()
        return START_NOT_STICKY
    }

    override fun onCreate() {
        super.onCreate()

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        instance = this
        backgroundService = this
        // Built but not connected; connection waits for onStartCommand.
        googleClient = GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()
        // Kept in the companion so the static CallHandler can reach it; rebuilt on each onCreate
        // with the stored token, or an empty one if none is stored.
        manager = Manager(sharedPref.getString("csrf_token", "") ?: "", this)
    }

    /**
     * Undoes onConnected and startDataRequest, so no updates or polls outlive the service. A new
     * start creates and connects it again.
     */
    override fun onDestroy() {
        stopDataRequest()
        if (googleClient.isConnected) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleClient, this)
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleClient, activityUpdatesIntent())
        }
        googleClient.disconnect()
        super.onDestroy()
    }

    override fun onConnected(p0: Bundle?) {
        Log.e("Location request", "Connected")
        locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // Asks for a fix every 1000 ms at high accuracy, and accepts them no faster than that.
        locationRequest.interval = 1000
        locationRequest.fastestInterval = 1000

        // The last known location may be null when none is recorded; a Location with fixed
        // coordinates then stands in, so myLocation is non-null before the first update.
        myLocation = LocationServices.FusedLocationApi.getLastLocation(googleClient)
        if (myLocation == null) {
            myLocation = Location("")
            myLocation?.latitude = 42.2912
            myLocation?.longitude = -83.7161
        }

        (application as Guardian).myLocation = myLocation
        // Updates are delivered to onLocationChanged on this service.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleClient, locationRequest, this)
        val currentActivity = (application as Guardian).getCurrentActivity()
        if (currentActivity != null && currentActivity is com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian) {
            // Only reset the picker while in mode 0
            val mode = Mode(currentActivity).mode
            if (mode == Guardian.NORMAL) {
                resetLocationPicker(false)
            }
        }
        // Activity updates every 1000 ms go to the LocationIntent service through the shared
        // pending intent.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleClient, 1000, activityUpdatesIntent())
    }

    /** Where activity recognition reports: requested in onConnected and removed with the same intent in onDestroy. */
    private fun activityUpdatesIntent() = PendingIntent.getService(this, 0, Intent(this, LocationIntent::class.java), PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * Centres the Guardian activity's picker on myLocation; nothing happens when no location is
     * known or another activity is in front. onConnected passes false, message 3 passes true.
     */
    fun resetLocationPicker(animate: Boolean) {
        if (myLocation != null) {
            val lng = LatLng(myLocation!!.latitude, myLocation!!.longitude)
            var currentActivity = (application as Guardian).getCurrentActivity()
            if (currentActivity is com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian) {
                currentActivity.setLocationPicker(lng, animate)
            }
        }

    }

    override fun onConnectionSuspended(cause: Int) {
        Log.d("Guardian", "Debug - connection to location services suspended")
    }

    override fun onLocationChanged(location: Location?) {
        // A fix is accepted only if none is held yet or it is more than 4 m from the last accepted
        // one. Example: last accepted at A, a fix 3 m away is dropped, and a later fix 5 m from A
        // is accepted even if it is only 2 m from the dropped one.
        if (myLocation == null || myLocation!!.distanceTo(location!!) > 4) {
            myLocation = location

            // Every accepted fix is posted, whether or not a trip is active; missing preferences
            // fall back to "0" or empty strings.
            manager.postUpdate(sharedPref.getString("trip_id", "0") ?: "0",
                    myLocation?.latitude.toString(),
                    myLocation?.longitude.toString(),
                    sharedPref.getString("validated_number", "") ?: "",
                    sharedPref.getString("user_id", "0") ?: "0",
                    sharedPref.getString("username", "") ?: "",
                    sharedPref.getString("user_status", "status_normal") ?: "status_normal"
                )
            (application as Guardian).myLocation = myLocation
            // A trip counts as active only while slug is non-empty; removing slug on arrival ends
            // these checks.
            if(sharedPref.getString("slug", "") != "" && myLocation != null){
                updateWalkerRoute()
                // Only NORMAL_ROUTE gets arrival and deviation checks; other route modes just
                // record the route.
                when (sharedPref.getInt("route_mode", Guardian.NORMAL_ROUTE)) {
                    Guardian.NORMAL_ROUTE -> {
                        val trip_end = Location("")
                        // Target and midpoint come from string preferences; a missing value
                        // becomes "0" before parsing.
                        trip_end.longitude = (sharedPref.getString("target_lon", "0") ?: "0").toDouble()
                        trip_end.latitude = (sharedPref.getString("target_lat", "0") ?: "0").toDouble()

                        val midpoint = Location("")
                        midpoint.latitude = (sharedPref.getString("mid_lat", "0") ?: "0").toDouble()
                        midpoint.longitude = (sharedPref.getString("mid_lon", "0") ?: "0").toDouble()
                        Log.e("Till JERREy", "=======================YES===" + myLocation!!.distanceTo(trip_end) + "============And " + sharedPref.getInt("pref_range", 10).toFloat() + "============")
                        // Arrival means being closer to the target than pref_range metres, 25 when
                        // unset. Example: 20 m from the target with the default range counts as
                        // arrived.
                        if(myLocation!!.distanceTo(trip_end) < sharedPref.getInt("pref_range", 25)) {
                            // user has arrived
                            sharedPref.edit().remove("slug").apply()
                            Log.d("Location changed", "unregistered triggers")
                            Log.d("Location changed", "unregistered alarm")
                            Log.d("Location changed", "notify alarm")
                            (application as Guardian).cancelAlarm()
                            (application as Guardian).unregisterTriggers()
                            notifyArrival()
                        } else {
                            // The allowed corridor is a circle round the midpoint whose radius is
                            // the midpoint-to-target distance plus 100 m. Example: midpoint 500 m
                            // from target gives a 600 m radius, so a fix 650 m from the midpoint
                            // is a deviation and one at 580 m is inside.
                            if(myLocation!!.distanceTo(midpoint) > midpoint.distanceTo(trip_end) + 100) {
                                // user is deviating from their planned route. send a ping to come check up on them, but only send this ping once per violation
                                if(wasInsideGeofence) {
                                    val myIntent = Intent(applicationContext, com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian::class.java).putExtra("areYouOk", "ping")
                                    myIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(myIntent)
                                }
                                wasInsideGeofence = false
                            } else {
                                wasInsideGeofence = true
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends an "end" task for the stored trip; only a reply that parses as JSON clears the trip
     * keys and opens the Guardian activity in normal mode showing a message.
     */
    private fun notifyArrival() {
        val listener = object: AsyncCallback {
            override fun onTaskCompleted(response: String?) {
                // Runs before parsing, so shake stays disabled even when the reply is not JSON.
                sharedPref.edit().putBoolean("SHAKE_ENABLE", false).apply()
                try {
                    // The parsed object is unused; the call acts only as a check that the reply
                    // parses, and a failure leaves trip_id stored.
                    JSONObject(response)
                    sharedPref.edit().remove("trip_id").remove("route_created_at").apply()
                    val intent = Intent(this@BackgroundService.applicationContext, com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("mode", Guardian.NORMAL)
                    intent.putExtra("display", "message")
                    startActivity(intent)
                } catch(e: Exception) {
                  e.printStackTrace()
                }
            }
        }
        TaskManager(sharedPref.getString("csrf_token", "") ?: "", "end", listener).execute(sharedPref.getString("trip_id", ""), "false")
    }

    /**
     * Reads myLocation with !!, so callers must have set it; onLocationChanged checks for null
     * first.
     */
    fun updateWalkerRoute() {
        if(walkerRoute == null) {
            walkerRoute = ArrayList()
        }

        val lng = LatLng(myLocation!!.latitude, myLocation!!.longitude)
        walkerRoute?.add(lng)
        if(shouldUpdateWalkerRoute) {
            val currentActivity = (application as Guardian).getCurrentActivity()
            if (currentActivity is com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian) {
                currentActivity.updateWalkerRoute(lng)
            }
        }
    }

    /**
     * Draws the whole recorded route in one call and turns live pushes off until message 5. An
     * empty route is seeded with the stored origin, "0" when missing, so the activity always gets
     * at least one point.
     */
    fun drawWalkingRoute() {
        val currentActivity = (application as Guardian).getCurrentActivity()
        if (currentActivity is com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian) {
            shouldUpdateWalkerRoute = false
            if(walkerRoute == null || walkerRoute!!.isEmpty()) {
                walkerRoute = ArrayList()
                walkerRoute!!.add(LatLng((sharedPref.getString("org_lat", "0") ?: "0").toDouble(),
                        (sharedPref.getString("org_lon", "0") ?: "0").toDouble()))
            }
            currentActivity.drawWalkingRoute(walkerRoute)
        }
    }

    /**
     * Forwards a route received elsewhere to the Guardian activity; it is dropped when another
     * activity is in front.
     */
    fun publishHistory(routeArray: ArrayList<LatLng>) {
        val currentActivity = (application as Guardian).getCurrentActivity()
        if (currentActivity is com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian) {
            currentActivity.displayGuardianRoute(routeArray)
        }
    }

    /**
     * Same forwarding as publishHistory, for the guardian's single current position.
     */
    fun updateGuardianRoute(latitude: Double, longitude: Double) {
        val currentActivity = (application as Guardian).getCurrentActivity()
        if (currentActivity is com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian) {
            currentActivity.setGuardianCurrentPos(latitude, longitude)
        }
    }


    companion object {
        lateinit var manager: Manager
        /**
         * Set in onCreate; the companion helpers and message branches do nothing while it is null.
         */
        private var instance: BackgroundService? = null

        fun resetLocationPicker() {
            instance?.resetLocationPicker(true)
        }

        fun drawWalkingRoute() {
            instance?.drawWalkingRoute()
        }

        /**
         * Handler() attaches to the looper of the thread that builds it, which here is the thread
         * creating the service.
         */
        class CallHandler : Handler() {
            override fun handleMessage(msg: Message) {
                Log.e("Message is => ", msg.toString())
                when(msg.what) {
                    // Codes 0 and 1 read trip_id from the message data, using "0" when absent.
                    0 -> {
                        val id: String = msg.data.getString("trip_id") ?: "0"
                        manager.getRouteHistory(id)
                    }
                    1 -> {
                        val id: String = msg.data.getString("trip_id") ?: "0"
                        manager.updateGuardianRoute(id)
                    }
                    2 -> {
                        manager.stopGuardianUpdate()
                    }
                    3 -> {
                        resetLocationPicker()
                    }
                    4 -> {
                        drawWalkingRoute()
                    }
                    // Code 5 turns on live route pushes; code 6 clears the recorded points and
                    // turns pushes off.
                    5 -> {
                        instance?.shouldUpdateWalkerRoute = true
                    }
                    6 -> {
                        instance?.walkerRoute?.clear()
                        instance?.shouldUpdateWalkerRoute = false
                    }
                    // Codes 7 and 8 start and stop the session-data poll.
                    7 -> {
                        instance?.startDataRequest()
                    }
                    8 -> {
                        instance?.stopDataRequest()
                    }
                    else -> super.handleMessage(msg)
                }
            }
        }
    }



    /**
     * Polls session data on the Timer's own thread; with delay 0 and period 15000 the first
     * request goes out at once, then every 15 s.
     */
    fun startDataRequest() {
        // A poll already running is stopped first, so only one Timer polls and stopDataRequest ends it.
        sessionDataTimer?.cancel()
        sessionDataTimer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                val listener = object: AsyncCallback {
                    override fun onTaskCompleted(response: String?) {
                        if(response != null) {
                            try {
                                val jsonObject = JSONObject(response)
                                // Both keys must be present and booleans, or the parse throws and
                                // is caught; only error false with should_return true makes the
                                // activity retrieve the guardian.
                                if (!jsonObject.getBoolean("error") && jsonObject.getBoolean("should_return")) {
                                    val currentActivity = (application as Guardian).getCurrentActivity()
                                    if (currentActivity is com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian) {
                                        currentActivity.retrieveGuardian(false)
                                    }
                                }
                            } catch(e:Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
                // Sends the validated number, or an empty string when it is not stored, with the
                // stored token.
                TaskManager(sharedPref.getString("csrf_token", "") ?: "", "sessionData", listener).execute(sharedPref.getString("validated_number", ""))
            }
        }

        sessionDataTimer?.scheduleAtFixedRate(task, 0, 15000)

    }

    fun stopDataRequest() {
        // Cancelling stops future runs but keeps the reference; startDataRequest replaces it with
        // a new Timer.
        sessionDataTimer?.cancel()
    }
}
