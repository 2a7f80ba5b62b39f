/*
 * Runs the app's main map screen: a Google map where the user picks a destination by dragging a
 * centre pin or by searching. The route is fetched from the Directions web service, and
 * ContactActivity is opened to start a trip. The screen also draws the walker's path or a watched
 * person's path as polylines, and talks to a bound BackgroundService through numbered Messenger
 * messages. It reacts to extras that reach onResume from notifications, searches and mode changes.
 * Much of its state lives in default SharedPreferences (trip_id, route_mode, coordinates,
 * guardian_count, SHAKE_ENABLE), which it shares with the Mode and General helpers. An optional
 * accelerometer watch looks for low-magnitude readings and then asks the user whether they are ok.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Activity

import android.Manifest
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.PowerManager
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.symeNix.sunny.shoolini.About.About
import com.symeNix.sunny.shoolini.Card.MainCard
import com.symeNix.sunny.shoolini.MyGuardian.Contacts.ContactActivity
import com.symeNix.sunny.shoolini.MyGuardian.Handlers.NotificationReceiver
import com.symeNix.sunny.shoolini.MyGuardian.Shake.AccessManager
import com.symeNix.sunny.shoolini.MyGuardian.Utils.AsyncCallback
import com.symeNix.sunny.shoolini.MyGuardian.Utils.BackgroundService
import com.symeNix.sunny.shoolini.MyGuardian.Utils.General
import com.symeNix.sunny.shoolini.MyGuardian.Utils.Guardian as GuardianApp
import com.symeNix.sunny.shoolini.MyGuardian.Utils.Mode
import com.symeNix.sunny.shoolini.MyGuardian.Utils.TaskManager
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.WebViewActivity

import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_guardian.*

import org.jetbrains.anko.startActivity
import org.json.JSONObject

/**
 * Implements the map, camera, marker, click and sensor callbacks itself, so the activity instance
 * is passed directly as the listener to GoogleMap, SensorManager and the guardian buttons. While
 * resumed it is also stored in the companion's notificationReceiver.
 */
class Guardian : AppCompatActivity(),
    NotificationReceiver,
    OnMapReadyCallback,
    GoogleMap.OnCameraMoveStartedListener,
    GoogleMap.OnCameraMoveCanceledListener,
    GoogleMap.OnCameraIdleListener,
    GoogleMap.OnMyLocationButtonClickListener,
    GoogleMap.OnMarkerClickListener,
    View.OnClickListener,
    SensorEventListener {

    /**
     * Request code for CALL_PHONE. onRequestPermissionsResult treats every code other than
     * LOCATION_PERMISSION_IDENTIFIER and -1 as this one and runs phonePermissionCallback.
     */
    private val CALLING_PERMISSION_IDENTIFIER = 1
    // Application constants
    private val DEFAULT_WANDER_TIME = 30
    private val MAX_WANDER_TIME = 720
    private val MIN_WANDER_TIME = 15

    /**
     * Null until onMapReady delivers the map. Most map methods check it before use, and
     * setupMapIfRequired uses it to choose between requesting the map and reapplying the
     * listeners.
     */
    var mMap: GoogleMap? = null

    /**
     * Both helpers are created in onCreate and used with !! everywhere else, so no method here may
     * run before onCreate has set them.
     */
    var mode: Mode? = null
    var general: General? = null

    /**
     * Kept from onCreateOptionsMenu. The menu is rebuilt through invalidateOptionsMenu after
     * guardian data changes.
     */
    private var menu: Menu? = null


    // Bound background service
    private var messenger: Messenger? = null
    /**
     * bgBound and messenger are set together by ServiceBinder. sendMessangerMessage drops any
     * message while bgBound is false, so messages issued before the connection arrives are lost.
     */
    private var bgBound = false
    private val bgService: ServiceConnection = ServiceBinder()

    /**
     * Destination picker state. locationPickerShowing is true while the centre pin is visible.
     * locationBeingSelected is true from a user drag or a search result until the next camera stop
     * is handled. locationSelected records whether the pin has already been dropped and the bottom
     * bars swapped for the start-trip button. handleMapChanged acts only when the first two are
     * both true.
     */
    private var locationPickerShowing = false
    private var locationBeingSelected = false
    private var locationSelected = false
    /**
     * Text shown in the search bar. Null selects the default prompt in reloadSearchBarContent.
     */
    private var selectedLocationName: String? = null
    private val LOCATION_PERMISSION_IDENTIFIER = 0
    /**
     * Set by requestCallingPermissionsWithCallback and run from onRequestPermissionsResult once
     * CALL_PHONE is granted. A later request replaces a callback that is still pending.
     */
    private var phonePermissionCallback: Runnable? = null

    /**
     * Phone number of the watched person, taken from guardian_id in putGuardianMarkers and dialled
     * by callGuardian.
     */
    private var watchNumber: String? = null
    /**
     * Marker for the watched person's latest position. setGuardianCurrentPos moves it instead of
     * adding another marker while it is non-null.
     */
    private var guardianPin: Marker? = null

    /**
     * End of the last drawn polyline segment, which addPolylineSegment joins to each new point.
     * lastLocationIndex is the position in the service-supplied route list that has already been
     * drawn, so drawWalkingRoute can draw only the new tail.
     */
    private var lastLocation: LatLng? = null
    private var lastLocationIndex = 0

    /**
     * Wander duration in minutes. startTrip stores it times 60 as duration_long, e.g. 15 gives
     * "900" seconds.
     */
    private var wanderModeTime = 15

    var panelDown = true
    var sensorManager: SensorManager? = null
    var initial = false
    var sensor: Sensor? = null
    private var mLastX: Float = 0F
    var mLastY: Float = 0F
    var mLastZ: Float = 0F
    var offset = 9.8F
    var powerManager: PowerManager? = null
    var wakeLock: PowerManager.WakeLock? = null

    /**
     * Buffers of accelerometer samples filled by onSensorChanged. index is pre-incremented, so
     * each pass writes slots 1 to 49 and slot 0 is never written; awakeScreen starts from slot 5
     * anyway.
     */
    var sensorValuesSize = 50
    var accelValuesX = FloatArray(sensorValuesSize)
    var accelValuesY = FloatArray(sensorValuesSize)
    var accelValuesZ = FloatArray(sensorValuesSize)
    var index = 0

    private lateinit var sharedPref: SharedPreferences

    /**
     * Sets up the screen in a fixed order: window flags and bottom bar, preferences, Mode and
     * General, location permission or updates, service binding, map request, mode redraw, then
     * click listeners and the token upload. Mode and General must exist before setupMapIfRequired
     * and mode(), because the map callbacks use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_guardian)
        // View elevation is only available from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            val bottomNavigation = findViewById<BottomNavigationView>(R.id.custom_nav)
            bottomNavigation.elevation = 0f // to disable the shadow effect (below the bottom nav bar)
        }

        val w = window
        // These flags let the screen show over the lock screen, dismiss a non-secure keyguard,
        // wake the display and keep it on, so the activity can come up on a locked phone.
        w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val scaredTitle = resources.getString(R.string.scared)
        val policeTitle = resources.getString(R.string.call_police)
        val scaredIcon = resources.getDrawable(android.R.drawable.ic_menu_edit)
        val policeIcon = resources.getDrawable(R.drawable.police_big)

        // Sets the titles of bottom items 0 and 2, which the navigation listener below matches on.
        updateBottomNavigation(scaredTitle, policeTitle, scaredIcon, policeIcon)

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

        val defCountry = resources.getStringArray(R.array.country_enum)[0]

        mode = Mode(this)
        general = General(this)

        locationPickerShowing = false
        locationBeingSelected = false
        locationSelected = false
        // Without fine location the permission is requested, and map listeners are set later in
        // onRequestPermissionsResult. With it, location updates start only if the device location
        // setting is on; otherwise General shows its enable-location prompt.
        if (!hasLocationPermissions()) {
            requestLocationPermissionsBeforeStart()
        } else {
            if(locationSettingsEnabled())
                (application as GuardianApp).startLocationUpdates()
            else{
                Log.d("SHOW DIALOG", "YES")
                general!!.showLocationEnable()
            }
        }

        // Bind the background service with the activity
        val serviceIntent = Intent(this, BackgroundService::class.java)
        // BIND_AUTO_CREATE starts the service if needed. The Messenger arrives later in
        // ServiceBinder.onServiceConnected, and onDestroy unbinds only when bgBound is true.
        bindService(serviceIntent, bgService, Context.BIND_AUTO_CREATE)

        // Retrieve the map object if not loaded
        setupMapIfRequired()
        // On a first start the map is usually not ready yet, because getMapAsync answers later.
        // onMapReady therefore calls mode() again, and onResume repeats both calls when it
        // refreshes.
        mode!!.mode()
        mode!!.transportMode()

        Log.e("ITS CALLRD", "YES")
        // FOR THE IMAGE
        val userId = sharedPref.getString("user_id", "")
        // An empty user id is sent when none is stored. The reply only affects the header image.
        loadImageIfPossible(userId ?: "")


        // Customize bottom buttons
        btn_sync11.setIconResource(R.drawable.web_bott)

        val brandName = findViewById<TextView>(R.id.textView88)
        brandName.setText("symeNix")

        val bottomNavigation = findViewById<BottomNavigationView>(R.id.custom_nav)
        bottomNavigation.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                // Items are routed by their shown title. The titles of items 0 and 2 come from
                // updateBottomNavigation, so changing those strings changes which action runs. An empty
                // title toggles the lower panel, and any title that doesn't match falls through to
                // emergency().
                if (menuItem.getTitle() == "") {
                    animate()
                } else if (menuItem.getTitle() == "Scared?") {
                    alert()
                } else if (menuItem.getTitle() == "I am safe now") {
                    imOK()
                } else {
                    emergency()
                }

                return true
            }
        })

        // Help card

        btn_instagram11.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v:View) {
            animate()
            // animate() toggles the lower panel before the new screen opens, as it does for the
            // other panel buttons.
            startActivity<MainCard>()
        }
    })

        btn_device11.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v:View) {
            animate()
            startActivity<About>()
        }
    })

        // Web portal

        btn_sync11.setOnClickListener(View.OnClickListener {
    animate()
    val intent = Intent(this@Guardian, WebViewActivity::class.java)
    // WebViewActivity receives the fromGuardian extra, whose value is the same text as its key.
    intent.putExtra("fromGuardian", "fromGuardian")
    startActivity(intent)
})

        // Send Firebase ID to server
        sendTokenToServer()
    }

    /**
     * Uploads the stored push token for the stored user id through TaskManager's token task, and
     * only when both preferences exist. A JSON reply whose error flag is false sets
     * is_token_pushed. A reply that is not JSON, lacks the flag or reports an error leaves that
     * preference unchanged and is only logged.
     */
    private fun sendTokenToServer() {
        val pushToken = sharedPref.getString("push_token", null)
        val userId = sharedPref.getString("user_id", null)
        Log.d("TEH SERVER VALUES => ", userId + " and " + pushToken)
        if (pushToken != null && userId != null) {
            try {
                // The first argument is empty here, where the other TaskManager calls pass the
                // csrf token. execute receives the token first and the user id second.
                TaskManager("", "token", object : AsyncCallback {
                    override fun onTaskCompleted(response: String?) {
                        Log.e("Token response => ", response.toString())
                        try {
                            val json = JSONObject(response)
                            if (!json.getBoolean("error")) {
                                val defPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                                defPref.edit().putBoolean("is_token_pushed", true).apply()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }).execute(pushToken, userId)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            Log.e("THE TOKEN IS NULL", "FIREBASE TOKEN IS NULL")
        }
    }

    /**
     * Handles one-shot requests carried as extras on the current intent (set by onNewIntent), then
     * redraws the map for the current mode and notifies the service. Each handled extra is removed
     * afterwards, so the same request does not fire again on the next resume.
     */
    override fun onResume() {
        super.onResume()

        (application as GuardianApp).setCurrentActivity(this)

        // Other code can reach this screen through the companion's notificationReceiver only
        // between here and onPause, where it is cleared.
        notificationReceiver = this

        Log.e("Camera Move id idle", mode!!.mode.toString())

        var refreshMap = false
        val intent = intent

        // If recieved a search result
        if (intent.hasExtra("placeSelectedId")) {
            Log.e(
                "Intent Recieved=>",
                intent.getStringExtra("placeSelectedId") + " " + intent.getStringExtra("placeSelectedName")
            )

            // Missing extras become empty strings rather than null before setSelectedResult starts
            // the place lookup.
            val placeId: String = intent.getStringExtra("placeSelectedId") ?: ""
            val placeName: String = intent.getStringExtra("placeSelectedName") ?: ""
            setSelectedResult(placeId, placeName)
            intent.removeExtra("placeSelectedId")
            intent.removeExtra("placeSelectedName")
        }

        // If recieved a mode change
        if (intent.hasExtra("mode")) {
            // A mode change also resets SHAKE_ENABLE and shows the drop-tracking dialog
            // (askToTrackDropEvents).
            mode!!.setMode(intent.getIntExtra("mode", 0))
            this.intent.removeExtra("mode")
            askToTrackDropEvents()
            // refreshMap asks for the map setup and mode redraw near the end of this method.
            refreshMap = true
        }

        // If received an are-you-ok request

        if (intent.hasExtra("areYouOk")) {
            Log.e("Are you ok triggerd", "=====================================YES===========================")
            general!!.checkIfUserOk(mode!!)
            intent.removeExtra("areYouOk")
        }

        if (intent.hasExtra("alarmReceived")) {
            Log.e("alarmReceived Triggered", "=====================================YES===========================")
            // triggerAlarm skips the check when the stored route mode is WANDER.
            triggerAlarm()

            intent.removeExtra("alarmReceived")
        }

        // If received a notification
        if (intent.action != null && intent.action == "DISPLAY_MESSAGE") {
            Log.e("Notification Trigger =>", "DISPLAY_MESSAGE")
            notificationReceived(intent)
            intent.removeExtra("alert")
            intent.removeExtra("push_type")
            intent.removeExtra("trip_id")
            // A notification forces a redraw only when the map has not been obtained yet.
            refreshMap = mMap == null
        }

        // If the trip has ended
        if (intent.hasExtra("display")) {
            // A display extra marks the end of a trip. The arrived dialog is shown, and message 6
            // goes to the service through clearWalkingRoute before the redraw.
            general!!.showArrivedDilog(mode!!)
            intent.removeExtra("display")
            clearWalkingRoute()
            refreshMap = true
        }

        if (intent.hasExtra("SHAKE_EXTRA")) {
            intent.removeExtra("SHAKE_EXTRA")
            Thread(Runnable {
                general!!.checkIfUserOk(mode!!)
            }).run()

        }

        if (refreshMap) {
            setupMapIfRequired()
            mode!!.mode()
            mode!!.transportMode()
        }

        // Refresh friend marker if in directing mode
        if (mode!!.mode == GuardianApp.NAV) {
            // drawWalkingRoute() only sends message 4 to the service. Drawing happens in the
            // overload that takes a list of points.
            drawWalkingRoute()
            drawBubblePath()
        }

        // If in guardian mode display the guardian route
        if (mode!!.mode == GuardianApp.COMPANION) {
            // In COMPANION mode a stored trip id switches to navMode and returns early, so message
            // 7 and the fall-detection start below are skipped on that path. With no trip id the
            // screen falls back to normalMode.
            val tripID = sharedPref.getString("trip_id", "")
            if (tripID != "") {
                mode!!.navMode()
                return
            } else {
                mode!!.normalMode()
            }

        }

        // Notify the service of the activity resuming
        sendMessangerMessage(7)

        // Fall detection starts here only when enabled and no SensorManager is held yet. onPause
        // leaves the listener registered, so a later resume does not register it a second time.
        if (sharedPref.getBoolean("SHAKE_ENABLE", false)) {
            if (sensorManager == null)
                startFallDetection()
        }

    }

    /**
     * Alarm check-ins are ignored for wander trips. route_mode is written by startTrip, and
     * NORMAL_ROUTE is assumed when none is stored.
     */
    private fun triggerAlarm() {
        val routeMode = sharedPref.getInt("route_mode", GuardianApp.NORMAL_ROUTE)
        if (routeMode == GuardianApp.WANDER) {
            return
        }
        general!!.checkIfUserOk(mode!!)
    }

    override fun onBackPressed() {
        // Back sends the whole task to the background instead of finishing the activity, so the
        // map, service binding and sensor listener stay alive.
        moveTaskToBack(true)
    }

    override fun onNewIntent(intent: Intent) {
        // Replacing the stored intent lets the onResume that follows read the new extras;
        // otherwise getIntent() would still return the launch intent.
        setIntent(intent)
        super.onNewIntent(intent)
    }

    /**
     * unbindService throws for a connection that is not bound, hence the bgBound check before it.
     */
    override fun onDestroy() {
        Log.e("Called", "Destroy")
        (application as GuardianApp).clearCurrentActivity(this)
        (application as GuardianApp).stopLocationUpdates()
        if (bgBound) {
            unbindService(bgService)
            bgBound = false
        }
        super.onDestroy()
        // With drop tracking enabled, the accelerometer listener is left registered after the
        // activity is destroyed.
        if (!sharedPref.getBoolean("SHAKE_ENABLE", false)) {
            stopFallDetection() // stop listening to the accelerometer
        }
    }

    /**
     * Clears the receiver, sends message 8 to the service and releases the fall-detection wake
     * lock if it is still held.
     */
    override fun onPause() {
        super.onPause()
        notificationReceiver = null
        sendMessangerMessage(8)
        if (wakeLock != null) {
            if (wakeLock!!.isHeld) {
                if (wakeLock != null) {
                    wakeLock!!.release()
                }
            }
        }
    }

    /**
     * Routes the emergency tap through General.emergencyTap. When CALL_PHONE is missing and the
     * stored country is not "0", the permission is requested first and the tap runs from the
     * permission callback. With country "0", which is also the default when nothing is stored, the
     * tap runs at once without the permission.
     */
    fun emergency() {
        if (!hasCallingPermissions()) {
            val country = sharedPref.getString("country_enum", "0")
            if (country != "0") {
                requestCallingPermissionsWithCallback(object : Runnable {
                    override fun run() {
                        general!!.emergencyTap(mode!!)
                    }
                })
            } else {
                general!!.emergencyTap(mode!!)
            }

        } else {
            general!!.emergencyTap(mode!!)
        }
    }

    // Dynamic menu

    override fun onCreateOptionsMenu(tmenu: Menu): Boolean {
        // Shows exactly one of the main, nav and cancel groups for NORMAL, NAV and COMPANION; any
        // other mode leaves the inflated defaults. The guardian group is hidden in ALERT.
        // Otherwise it shows with more than one guardian, or with at least one outside COMPANION.
        // For example, one guardian in NORMAL shows it, one in COMPANION hides it, and two in
        // COMPANION show it. The user image is visible exactly when the guardian group is hidden.
        menu = tmenu
        menuInflater.inflate(R.menu.home_menu, menu)
        run {
            val currentMode = mode!!.mode
            if (currentMode == GuardianApp.NORMAL) {
                menu!!.setGroupVisible(R.id.main_options, true)
                menu!!.setGroupVisible(R.id.cancel_options, false)
                menu!!.setGroupVisible(R.id.nav_options, false)
            } else if (currentMode == GuardianApp.NAV) {
                menu!!.setGroupVisible(R.id.nav_options, true)
                menu!!.setGroupVisible(R.id.main_options, false)
                menu!!.setGroupVisible(R.id.cancel_options, false)
            } else if (currentMode == GuardianApp.COMPANION) {
                menu!!.setGroupVisible(R.id.cancel_options, true)
                menu!!.setGroupVisible(R.id.nav_options, false)
                menu!!.setGroupVisible(R.id.main_options, false)
            }
            val guardianCount = sharedPref.getInt("guardian_count", 0)
            if (currentMode == GuardianApp.ALERT) {
                menu!!.setGroupVisible(R.id.guardian_options, false)
                // A visibility of 0 is View.VISIBLE.
                user_image.visibility = 0
            } else if (guardianCount > 1 || (guardianCount > 0 && currentMode != GuardianApp.COMPANION)) {
                menu!!.setGroupVisible(R.id.guardian_options, true)
                user_image.visibility = View.GONE
                if (currentMode == GuardianApp.NORMAL) {
                    menu!!.findItem(R.id.view_guardians).setIcon(R.drawable.ic_viewer_dark)
                } else {
                    menu!!.findItem(R.id.view_guardians).setIcon(R.drawable.ic_viewer)
                }
            } else {
                user_image.visibility = 0
                menu!!.setGroupVisible(R.id.guardian_options, false)
            }
        }

        return true
    }

    // Menu selection
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // cancel_guardian clears the map and returns to NAV when a trip is stored, or to NORMAL
        // when none is. end_trip asks General to end the current trip. Handled items still fall
        // through to super, except the no-trip cancel, which returns true directly.
        val id = item.itemId


        when (id) {
            R.id.view_guardians -> {

                general!!.showGuardians()
            }
            R.id.cancel_guardian -> {
                if (mMap != null) {
                    clearMap()
                }
                val tripID = sharedPref.getString("trip_id", "")
                if (tripID == "") {
                    mode!!.normalMode()
                    return true
                } else {
                    mode!!.navMode()
                }
            }
            R.id.end_trip -> {
                general!!.endCurrentTrip(true, mode!!)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Starts the search-result flow. It leaves any non-normal route mode, shows the place name and
     * resolves the place id off the main thread in PlaceToLatLong. That result moves the camera
     * and then lets handleMapChanged drop the pin.
     */
    fun setSelectedResult(placeId: String, placeName: String) {
        if (mode!!.getRouteMode() != GuardianApp.NORMAL_ROUTE) {
            mode!!.normalMode()
        }
        selectedLocationName = placeName
        reloadSearchBarContent()
        PlaceToLatLong().execute(placeId)
    }

    /**
     * From API 19 the single LOCATION_MODE setting is read: any mode but OFF counts as enabled,
     * and a missing setting gives false. Older versions treat a non-empty allowed-providers list
     * as enabled.
     */
    fun locationSettingsEnabled(): Boolean {
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                val locationMode = Settings.Secure.getInt(this.contentResolver, Settings.Secure.LOCATION_MODE)

                return locationMode != Settings.Secure.LOCATION_MODE_OFF
            } catch (e: Settings.SettingNotFoundException) {
                return false
            }

        } else {
            val locationProviders = Settings.Secure.getString(
                contentResolver,
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED
            )

            return !(locationProviders == null || locationProviders == "")
        }
    }

    // Setup the map
    private fun setupMapIfRequired() {
        // The first call requests the map asynchronously, and onMapReady finishes the setup. Later
        // calls only reapply the style, the my-location layer and the listeners, and only with
        // fine-location permission, because isMyLocationEnabled requires it.
        if (mMap == null) {
            // Try to find the map object
            val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
            mapFragment.getMapAsync(this)
        } else {
            if (hasLocationPermissions()) {
                mMap!!.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.silver))
                mMap!!.isMyLocationEnabled = true
                mMap!!.setOnCameraIdleListener(this)
                mMap!!.setOnCameraMoveCanceledListener(this)
                mMap!!.setOnCameraMoveStartedListener(this)
                mMap!!.setOnMyLocationButtonClickListener(this)
                mMap!!.setOnMarkerClickListener(this)
            }
        }
    }

    /**
     * Stores the map and, with permission, applies the silver style, enables the location layer
     * and registers this activity for camera, my-location and marker events. Without permission
     * the listeners are added later, when onRequestPermissionsResult calls setupMapIfRequired.
     * Traffic and the mode redraw follow here because both need the map.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        // Setup the map listeners once location permissions are granted
        if (hasLocationPermissions()) {
            mMap!!.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.silver))
            mMap!!.isMyLocationEnabled = true
            mMap!!.setOnCameraIdleListener(this)
            mMap!!.setOnCameraMoveCanceledListener(this)
            mMap!!.setOnCameraMoveStartedListener(this)
            mMap!!.setOnMyLocationButtonClickListener(this)
            mMap!!.setOnMarkerClickListener(this)

            setTrafficForMap()
            mode!!.mode()
        }
    }

    fun setTrafficForMap() {
        if (mMap != null) {
            // Traffic is shown only for DRIVING and turned off for every other transport mode.
            mMap!!.isTrafficEnabled = mode!!.transportMode == GuardianApp.DRIVING
        }
    }

    fun setWalkingMode(view: View) {
        mode!!.setWalkingMode(view)
    }

    fun setBusingMode(view: View) {
        mode!!.setBusingMode(view)
    }

    fun setDrivingMode(view: View) {
        mode!!.setDrivingMode(view)
    }

    /**
     * Returning false keeps the map's default marker behaviour of centring the camera and showing
     * the info window.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        return false
    }

    /**
     * Handles taps on guardian buttons whose tag is a JSONObject with phone_number and name. The
     * first two characters of phone_number are dropped before General places the call, e.g.
     * "0012345" becomes "12345". A view without such a tag throws, and the exception is only
     * logged.
     */
    override fun onClick(view: View?) {
        try {
            if (view != null) {
                val ob = view.getTag() as JSONObject
                var contactNumber = ob.getString("phone_number")
                contactNumber = contactNumber.substring(2)
                general!!.callGuradianButton(mode!!, contactNumber, ob.getString("name"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returning true consumes the tap, so the camera does not jump to the user's position. That
     * happens only while a dropped pin is showing outside wander mode, and the location is then
     * reset through message 3. Otherwise the map's default recentring runs.
     */
    override fun onMyLocationButtonClick(): Boolean {
        locationBeingSelected = false
        Log.e("Values reset before =>", "$locationPickerShowing $locationSelected ${mode!!.getRouteMode()}")
        if (locationPickerShowing && locationSelected) {
            if (mode!!.getRouteMode() != GuardianApp.WANDER) {
                this.resetLocation()
                return true
            }
        }
        return false

    }

    /**
     * Both idle and cancel end a camera movement, so both run handleMapChanged, which ignores
     * movements not started by a drag or a search.
     */
    override fun onCameraIdle() {
        Log.e("Camera Move id idle", "yes")
        handleMapChanged()
    }

    override fun onCameraMoveCanceled() {
        Log.e("Camera Move cancelded", "yes")
        handleMapChanged()
    }

    /**
     * Only gesture moves start a selection, so animations and programmatic moves, including the
     * pin-drop re-centre, do not restart the flow. The search bar shows "Go to pin" if a pin was
     * already dropped, and the start button stays disabled until the pin settles. Dragging in
     * wander mode switches to a normal route.
     */
    override fun onCameraMoveStarted(i: Int) {
        Log.e("The value of reason=>", i.toString())
        if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            locationBeingSelected = true
            selectedLocationName = "Go to pin"

            if (locationSelected) {
                Log.e("INSIDE CAMERA MOVE=>", "Yes")
                reloadSearchBarContent()
            }

            setStartTripEnabledStatus(false)

            if (mode!!.getRouteMode() == GuardianApp.WANDER) {
                mode!!.normalMode()
                reloadSearchBarContent()
            }
        }


    }


    /**
     * Resolves a Places place id to coordinates on a background thread. On success it disables
     * start, sets locationBeingSelected so the camera stop after the animation runs
     * handleMapChanged, and animates to the point at the shared zoom. On failure, or before the
     * map exists, the selected name is cleared and the search bar returns to its prompt.
     */
    private inner class PlaceToLatLong : AsyncTask<String, Void, LatLng>() {
        override fun doInBackground(vararg place: String): LatLng? {
            return getLatLng(place[0])
        }

        override fun onPostExecute(latLng: LatLng?) {
            if (latLng != null && mMap != null) {
                setStartTripEnabledStatus(false)
                locationBeingSelected = true
                mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom.toFloat()))
            } else {
                selectedLocationName = null
                reloadSearchBarContent()
            }
        }
    }

    /**
     * Acts only on a non-empty alert text; push_type defaults to "message" and trip_id to empty.
     * After General shows the push, guardian data is fetched again. An alert text containing
     * "agreed" also refreshes the guardian bubbles.
     */
    override fun notificationReceived(i: Intent) {
        val alert = i.getStringExtra("alert")
        if (alert != null) {
            if (alert != "") {
                val pushType = i.getStringExtra("push_type") ?: "message"
                Log.d("NOTIFICATION =======>", "the vales $alert and push type $pushType and ${i.getStringExtra("trip_id")}")
                val tripId = i.getStringExtra("trip_id") ?: ""
                general!!.showPushNotification(alert, pushType, tripId)
                retrieveGuardian(alert.contains("agreed"))
            }
        }
    }

    // Refreshes the stored guardian count and the options menu
    fun retrieveGuardian(agreed: Boolean) {
        // The retrieve task receives the validated number and expects JSON with a guardian array.
        // The array's length becomes guardian_count and the whole reply is kept in
        // active_guardian. An unparsable reply sets the count to 0 but keeps the old
        // active_guardian. A null reply only shows a toast.
        val csrf = sharedPref.getString("csrf_token", "") ?: ""
        TaskManager(csrf, "retrieve", object : AsyncCallback {
            override fun onTaskCompleted(s: String?) {
                if (s == null) {
                    Toast.makeText(applicationContext, "Request error", Toast.LENGTH_LONG).show()
                } else {
                    val count: Int
                    try {
                        Log.d("THE GUARDIAN Array IS", s.toString())
                        val jb = JSONObject(s)
                        val jArray = jb.getJSONArray("guardian")
                        count = jArray.length()
                        Log.d("THE GUARDIAN COUNT IS", count.toString())
                        val editor = sharedPref.edit()
                        editor.putInt("guardian_count", count)
                        editor.putString("active_guardian", s)
                        editor.apply()
                    } catch (e: Exception) {
                        sharedPref.edit().putInt("guardian_count", 0).apply()
                        e.printStackTrace()
                    }

                    // Rebuilding the menu makes onCreateOptionsMenu read the new guardian_count.
                    invalidateOptionsMenu()
                    if (agreed) {
                        drawBubblePath()
                    }
                }
            }
        }).execute(sharedPref.getString("validated_number", ""))
    }

    /**
     * Passes the watchers reply from drawBubblePath on to Mode.
     */
    override fun updateGuardianIcons(str: String) {
        mode!!.updateGuardiansIcons(str)
    }

    // PERMISSIONS
    private fun hasLocationPermissions(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The answer arrives in onRequestPermissionsResult with LOCATION_PERMISSION_IDENTIFIER.
     */
    private fun requestLocationPermissionsBeforeStart() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            LOCATION_PERMISSION_IDENTIFIER
        )
    }

    fun hasCallingPermissions(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CALL_PHONE
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun requestCallingPermissionsWithCallback(r: Runnable) {
        phonePermissionCallback = r
        ActivityCompat.requestPermissions(
            this,
            arrayOf<String>(Manifest.permission.CALL_PHONE),
            CALLING_PERMISSION_IDENTIFIER
        )
    }

    /**
     * A location grant finishes map setup and starts updates, and a denial shows the
     * enable-location prompt. Any other code except -1 is handled as the calling request. On a
     * grant the stored callback runs, so the pending call or emergency tap proceeds; otherwise
     * General's calling prompt is shown. Only the first result is checked, as each request asks
     * for a single permission.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == LOCATION_PERMISSION_IDENTIFIER) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("Start", "Location update")
                // We can display the map now
                setupMapIfRequired()
                (application as GuardianApp).startLocationUpdates()
            } else {
                // Permission not granted
                Log.e("Permissions not granted", "Error")
                general!!.showLocationEnable()
            }
        } else if (requestCode != -1) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("Start", "Contact callback update")
                // Permission granted
                phonePermissionCallback!!.run()
            } else {
                // Permission not granted
                Log.e("Permissions not granted", "Error")
                general!!.phoneCallingEnable()
            }
        }
    }

    /**
     * Requires both a known device location and a map, and writes the origin and route mode to
     * preferences first. Wander trips store only a duration (minutes times 60) and open
     * ContactActivity at once. Normal trips store the camera centre as the target and the midpoint
     * of origin and target, then fetch the route. For example, origin (12.0, 22.0) and target
     * (10.0, 20.0) give mid (11.0, 21.0).
     */
    fun startTrip(view: View) {
        val mLocation = (application as GuardianApp).myLocation
        if (mLocation == null) {
            Toast.makeText(applicationContext, "Error retrieving location! Please enable location services", Toast.LENGTH_SHORT).show()
        } else if (mMap == null) {
            Toast.makeText(applicationContext, "Error setting destination! Please try closing the app and re-opening it!", Toast.LENGTH_SHORT).show()
        } else {
            if (mMap!!.getCameraPosition().target == null) {
                Toast.makeText(applicationContext, "Error setting destination! Please try closing the app and re-opening it!", Toast.LENGTH_SHORT).show()

            } else {
                val orgLatLng = LatLng(mLocation.getLatitude(), mLocation.getLongitude())
                val editor = sharedPref.edit()
                editor.putInt("route_mode", mode!!.getRouteMode())
                editor.putString("org_lat", mLocation.getLatitude().toString())
                editor.putString("org_lon", mLocation.getLongitude().toString())

                if (mode!!.getRouteMode() == GuardianApp.WANDER) {
                    editor.putString("duration_long", (wanderModeTime * 60).toString())
                    editor.apply()
                    startActivity<ContactActivity>()
                } else {
                    val destination = mMap!!.getCameraPosition().target

                    editor.putString("target_lat", destination.latitude.toString())
                    editor.putString("target_lon", destination.longitude.toString())

                    val midLocation = LatLng(
                        (destination.latitude + mLocation.getLatitude()) / 2.0,
                        (destination.longitude + mLocation.getLongitude()) / 2.0
                    )


                    editor.putString("mid_lat", midLocation.latitude.toString())
                    editor.putString("mid_lon", midLocation.longitude.toString())
                    editor.apply()

                    // These are the distance and duration stored by an earlier CalculateTime, not
                    // the new route. minutes keeps only the digits, e.g. "25 mins" gives 25, and
                    // is only logged.
                    val distance = sharedPref.getString("distance", "0 mi")
                    val duration = sharedPref.getString("duration", "0 mins") ?: "0 mins"
                    val minutes = duration.replace("[^0-9]".toRegex(), "").toInt()
                    Log.e("We have => ", " Distance $distance and duration $minutes")
                    // The route is fetched in the background. ContactActivity opens once its
                    // results are in shared preferences.
                    CalculateTime().execute(destination)
                }
            }
        }

    }

    fun startSearch(view: View) {
        startActivity(Intent(this, SearchActivity::class.java))
    }

    /**
     * Clears the chosen place and the selection flag and sends message 3 to the service. The
     * picker itself stays visible.
     */
    fun resetLocation() {
        selectedLocationName = null
        locationBeingSelected = false
        sendMessangerMessage(3)
    }

    fun setMyLocationEnabled(status: Boolean) {
        if (mMap != null && hasLocationPermissions()) {
            mMap!!.isMyLocationEnabled = status
        }
    }

    /**
     * Clears all markers and lines, restores the search bar, forces the bars into the unselected
     * state outside wander mode, and shows the centre pin. An animated move turns gestures off
     * until CancelCallback turns them back on; a direct move leaves them alone. Clearing
     * locationBeingSelected keeps this move from dropping the pin.
     */
    fun setLocationPicker(location: LatLng, animated: Boolean) {
        Log.d("setLocationPicker", "yes")
        if (mMap != null) {
            mMap!!.clear()
            reloadSearchBarContent()
            if (mode!!.mode == GuardianApp.WANDER) {
                Log.d("THIS IS WANDER MODE", "NOT EMPLEMENTED YET")
            } else {
                setLocationSelectedStatus(false, true)
            }
            val locationPicker = findViewById<View>(R.id.location_picker) as ImageView
            locationPicker.visibility = View.VISIBLE
            locationPickerShowing = true
            locationBeingSelected = false

            // Move the camera if required
            if (animated) {
                Log.d("setLocationPicker => ", "Animated")
                // Disable gestures until the camera has finished animating
                setMapGestureEnabled(false)

                // Start animating the camera
                mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(location, zoom.toFloat()), CancelCallback())
            } else {
                mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoom.toFloat()))
            }
        }
    }

    /**
     * Enabling is delayed 30 ms through GestureEnabling, while disabling is immediate. Callers
     * disable before an animation and enable again from its callback.
     */
    fun setMapGestureEnabled(gestureEnabled: Boolean) {
        if (mMap != null) {
            if (gestureEnabled) {
                Handler().postDelayed(GestureEnabling(), 30L)
            } else {
                mMap!!.getUiSettings().setAllGesturesEnabled(false)
            }
        }
    }

    // Switches the location picker and bottom bars between the selected and unselected states
    private fun setLocationSelectedStatus(locationSelected: Boolean, forceUpdate: Boolean = false) {
        Log.d("setLocationSelectedStat", locationSelected.toString() + " and " + forceUpdate.toString())

        // Does nothing when the state is unchanged, unless forceUpdate is set. The selected state
        // hides the bottom navigation and the hello11 panel and shows the start button, disabled
        // until setStartTripEnabledStatus(true); the unselected state reverses this. Picker
        // padding and map padding switch between the single and double button sizes to match.
        if (this.locationSelected != locationSelected || forceUpdate) {
            val locationPicker = findViewById<View>(R.id.location_picker) as ImageView
            val startTripButton = findViewById<View>(R.id.start_trip) as Button
            if (locationSelected) {
                // Change the bottom padding to map
                locationPicker.setPadding(
                    locationPicker.paddingLeft,
                    locationPicker.paddingTop,
                    locationPicker.paddingRight,
                    resources.getDimension(R.dimen.single_button_picker_padding).toInt()
                )
                locationPicker.setImageResource(R.drawable.ic_marker_green)
                startTripButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                startTripButton.isEnabled = false
                startTripButton.visibility = Button.VISIBLE

                val bottomBar = findViewById<BottomNavigationView>(R.id.custom_nav)

                bottomBar.visibility = View.GONE

                val bubbleList = findViewById<RelativeLayout>(R.id.hello11)
                bubbleList.visibility = View.GONE

                setMapPadding(1)
            } else {
                locationPicker.setPadding(
                    locationPicker.paddingLeft,
                    locationPicker.paddingTop,
                    locationPicker.paddingRight,
                    resources.getDimension(R.dimen.double_button_picker_padding).toInt()
                )
                locationPicker.setImageResource(R.drawable.ic_marker_default)
                startTripButton.visibility = Button.GONE

                val bottomBar = findViewById<BottomNavigationView>(R.id.custom_nav)

                bottomBar.visibility = View.VISIBLE

                val bubbleList = findViewById<RelativeLayout>(R.id.hello11)
                bubbleList.visibility = View.VISIBLE

                setMapPadding(2)
            }
            this.locationSelected = locationSelected
        }
    }

    /**
     * Wander route mode wins over any selected name. Otherwise a null name shows the search
     * prompt, and any other name is shown with the marker icon.
     */
    private fun reloadSearchBarContent() {
        if (mode!!.getRouteMode() == GuardianApp.WANDER) {
            setSearchBarContent("Wonder Mode", R.drawable.ic_wander_mode)
        } else {
            if (selectedLocationName == null) {
                setSearchBarContent("Where are you going", R.drawable.ic_search_dark)
            } else {
                setSearchBarContent(
                    selectedLocationName, R.drawable.ic_marker_default
                )
            }
        }
    }

    private fun setSearchBarContent(title: String?, icon: Int) {
        val toolbar = findViewById<View>(R.id.srch_bar) as Toolbar
        val image = toolbar.findViewById<View>(R.id.title_image) as ImageView
        image.setImageResource(icon)
        val titleTextField = toolbar.findViewById<View>(R.id.title_text) as TextView
        titleTextField.text = title
    }

    // Map logic for setting location
    fun handleMapChanged() {
        // Do not run if the user is not currently selecting an end location
        if (!locationPickerShowing || !locationBeingSelected) {
            return
        }
        Log.d("HandleMapChanged=> ", "Map changed triggered")
        // A pin that is already dropped only needs the start button enabled. The first stop
        // instead switches to the selected state and re-centres on the same target over 230 ms
        // with gestures off; PinDropCallback then enables the start button and gestures. Clearing
        // locationBeingSelected below makes the stop after that animation return early.
        if (locationSelected) {
            Log.d("HandleMapChanged=> ", "1")
            setStartTripEnabledStatus(true)
        } else {
            Log.d("HandleMapChanged=> ", "2")
            val cp = mMap!!.getCameraPosition()
            setLocationSelectedStatus(true, false)

            // Disable gesture momentarily and move the camera into discrete movements
            setMapGestureEnabled(false)
            mMap!!.animateCamera(CameraUpdateFactory.newLatLng(cp.target), 230, PinDropCallback())
        }
        locationBeingSelected = false
    }

    /**
     * Enabled shows the green marker and a green, active button. Disabled shows the default marker
     * and a gray, inactive button.
     */
    fun setStartTripEnabledStatus(enabled: Boolean) {
        val image = findViewById<View>(R.id.location_picker) as ImageView
        val startTripButton = findViewById<View>(R.id.start_trip) as Button
        if (enabled) {
            image.setImageResource(R.drawable.ic_marker_green)
            startTripButton.setTextColor(ContextCompat.getColor(this, R.color.green))
            startTripButton.isEnabled = true
        } else {
            image.setImageResource(R.drawable.ic_marker_default)
            startTripButton.setTextColor(ContextCompat.getColor(this, R.color.gray))
            startTripButton.isEnabled = false
        }
    }

    /**
     * Ends the animated move from setLocationPicker. Gestures come back whether the animation
     * finishes or is cancelled. In wander mode, finishing also sets locationBeingSelected, so the
     * next camera stop is handled as a pick.
     */
    inner class CancelCallback : GoogleMap.CancelableCallback {
        override fun onFinish() {
            setMapGestureEnabled(true)
            if (mode!!.mode == GuardianApp.WANDER) {
                Log.d("CANCEL CALLBACK => ", "WANDER MODE")
                locationBeingSelected = true
            }
        }

        override fun onCancel() {
            setMapGestureEnabled(true)
        }
    }

    /**
     * Ends the pin-drop re-centre from handleMapChanged. Only a completed animation enables the
     * start button and refreshes the search bar.
     */
    inner class PinDropCallback : GoogleMap.CancelableCallback {
        override fun onFinish() {
            setMapGestureEnabled(true)
            setStartTripEnabledStatus(true)
            reloadSearchBarContent()
            Log.d("CANCEL CALLBACK => ", "Cancel callback1")
        }

        override fun onCancel() {
            setMapGestureEnabled(true)
        }
    }

    /**
     * Runs after the 30 ms delay and relies on the map that setMapGestureEnabled checked when
     * posting.
     */
    inner class GestureEnabling : Runnable {
        override fun run() {
            mMap!!.getUiSettings().setAllGesturesEnabled(true)

        }
    }

    /**
     * Extends the drawn path with a live location only during a trip (trip_id set and not "0") and
     * outside COMPANION mode. Each added point advances lastLocationIndex by one.
     */
    fun updateWalkerRoute(loc: LatLng) {
        // Draw the polyline if tracking and mode is not guardian
        if (sharedPref.getString("trip_id", "0") != "0") {
            if (mode!!.mode != GuardianApp.COMPANION) {
                addPolylineSegment(loc)
                lastLocationIndex += 1
            }
        }
    }

    /**
     * Sends a bare code, with an optional bundle, to the service. Nothing is sent while unbound,
     * and a failing send is logged and dropped, so callers get no sign of delivery.
     */
    fun sendMessangerMessage(msgCode: Int, bundle: Bundle? = null) {
        if (bgBound) {
            val msg = Message.obtain(null, msgCode, 0)
            if (bundle != null)
                msg.setData(bundle)
            try {
                if (messenger != null)
                    messenger!!.send(msg)
            } catch (e: Exception) {
                Log.e("Messenger error", "Yes")
                e.printStackTrace()
            }

        }
    }

    /**
     * Stored once in bgService for both bind and unbind, so unbindService receives the same
     * connection object that bindService did.
     */
    inner class ServiceBinder : ServiceConnection {
        override fun onServiceDisconnected(componentName: ComponentName) {
            // Called when the background service is disconnected
            messenger = null
            bgBound = false
        }

        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            // Called when the background service is bound/connected
            messenger = Messenger(iBinder)
            bgBound = true
            // The connection lands after the first onResume, whose message 7 found no service yet
            sendMessangerMessage(7)
        }
    }

    /**
     * Fetches the watchers for the stored trip id, or "0" when none is stored, using the csrf
     * token. The raw reply goes to Mode for the guardian icons; a null reply shows a toast.
     */
    fun drawBubblePath() {
        Log.e("draw bubble path called", "yes")
        val csrf = sharedPref.getString("csrf_token", "") ?: ""
        TaskManager(csrf, "watchers", object : AsyncCallback {
            override fun onTaskCompleted(s: String?) {

                if (s == null) {
                    Toast.makeText(this@Guardian, "Unable get your guardians", Toast.LENGTH_LONG).show()
                } else {
                    try {
                        Log.e("THE CONTACT RES ", s.toString())
                        updateGuardianIcons(s)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        }).execute(sharedPref.getString("trip_id", "0"))

    }

    /**
     * Draws one 5 px geodesic segment from the previous point to loc. The first point after a
     * reset only becomes the start, so two calls are needed before anything shows. Nothing is
     * remembered while the map is missing.
     */
    private fun addPolylineSegment(loc: LatLng) {
        if (mMap != null) {
            // Create the polyline object if required
            if (lastLocation != null) {
                var thisPolylineOpts = PolylineOptions()
                    .width(5f)
                    .color(POLYLINE_COLOR)
                    .geodesic(true)

                thisPolylineOpts.add(lastLocation!!)
                thisPolylineOpts.add(loc)
                mMap!!.addPolyline(thisPolylineOpts)
            }

            // Remember the last drawn location
            lastLocation = loc
        }
    }

    /**
     * Blocking call to the Places Details web service, so it has to run off the main thread, as
     * PlaceToLatLong does. The reply is read in 1024-character chunks, and
     * result.geometry.location supplies lat and lng. Any network, parse or missing-field error
     * returns null.
     */
    fun getLatLng(placeId: String): LatLng? {
        var result: JSONObject? = null
        val url = StringBuilder("https://maps.googleapis.com/maps/api/place/details/json").append("?key=$API_KEY")
        try {
            url.append("&placeid=").append(URLEncoder.encode(placeId, "utf-8"))
            val reader = InputStreamReader(URL(url.toString()).openConnection().getInputStream())
            val bytes = CharArray(1024)
            val buffer = StringBuilder()
            var numRead = 0
            while ((reader.read(bytes)).also { numRead = it } != -1) {
                buffer.append(bytes, 0, numRead)

            }
            reader.close()
            result = JSONObject(buffer.toString())
            val loc = result.getJSONObject("result").getJSONObject("geometry").getJSONObject("location")
            val lat = loc.getString("lat").toDouble()
            val lng = loc.getString("lng").toDouble()
            return LatLng(lat, lng)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    /**
     * Blocking Directions request from the app's current location to latLng, with
     * departure_time=now and mode driving, transit or walking according to the transport mode.
     * Returns four values from the first leg of the first route: distance text, duration text,
     * arrival clock time and duration in seconds. ZERO_RESULTS and any error give null.
     */
    private fun downloadRouteData(latLng: LatLng): Array<String>? {

        val urlStr = StringBuilder("https://maps.googleapis.com/maps/api/directions/json").append("?key=$API_KEY")
        val route = Array(4) { "" }
        try {
            urlStr.append("&origin=")
            urlStr.append(
                URLEncoder.encode(
                    (application as GuardianApp).myLocation?.getLatitude().toString(),
                    "utf-8"
                )
            )
            urlStr.append(",")
            urlStr.append(
                URLEncoder.encode(
                    (application as GuardianApp).myLocation?.getLongitude().toString(),
                    "utf-8"
                )
            )
            urlStr.append("&destination=")
            urlStr.append(URLEncoder.encode(latLng.latitude.toString(), "utf-8"))
            urlStr.append(",")
            urlStr.append(URLEncoder.encode(latLng.longitude.toString(), "utf-8"))
            urlStr.append("&departure_time=now")
            urlStr.append("&mode=")
            if (mode!!.transportMode == GuardianApp.DRIVING) {
                urlStr.append("driving")
            } else {
                if (mode!!.transportMode == GuardianApp.BUSSING) {
                    urlStr.append("transit")
                } else {
                    urlStr.append("walking")
                }
            }
            // The key is masked before logging.
            Log.e("So the route url => ", urlStr.toString().replace(API_KEY, "***"))
            val urlConnection = URL(urlStr.toString()).openConnection() as HttpURLConnection
            val inputStream = urlConnection.inputStream
            val reader = InputStreamReader(inputStream)

            val bytes = CharArray(1024)
            val buffer = StringBuilder()
            var numRead = 0
            while ((reader.read(bytes)).also { numRead = it } != -1) {
                buffer.append(bytes, 0, numRead)
            }
            reader.close()
            urlConnection.disconnect()
            var response = JSONObject(buffer.toString())
            if (response.getString("status") == "ZERO_RESULTS") {
                return null
            }
            Log.e("The response => ", response.toString())
            var jsonRoute = response.getJSONArray("routes")
                .getJSONObject(0).getJSONArray("legs").getJSONObject(0)
            route[0] = jsonRoute.getJSONObject("distance").getString("text")// Distance
            route[1] = jsonRoute.getJSONObject("duration").getString("text") //Duration
            val date = jsonRoute.getJSONObject("duration").getLong("value")
            //Date
            val s = SimpleDateFormat("h:mm a", Locale.US)

            // Arrival is now plus the duration. The value is in seconds, so 1800 adds 1,800,000
            // ms, and a request at 2:10 PM gives "2:40 PM".
            route[2] = s.format(System.currentTimeMillis() + 1000 * date).toString()
            route[3] = date.toString()

            return route
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    /**
     * Runs downloadRouteData in the background. On success the four values are stored as distance,
     * duration, arrival_time and duration_long before ContactActivity opens, so that screen can
     * read them. A null route only shows a toast, and the trip does not start.
     */
    inner class CalculateTime : AsyncTask<LatLng, Void, Array<String>?>() {
        override fun doInBackground(vararg latlng: LatLng): Array<String>? {
            return downloadRouteData(latlng[0])
        }

        override fun onPostExecute(route: Array<String>?) {
            if (route == null) {
                Toast.makeText(this@Guardian, "Error finding route please select new route", Toast.LENGTH_LONG).show()
            } else {
                val editor = sharedPref.edit()
                editor.putString("distance", route[0])
                editor.putString("duration", route[1])
                editor.putString("arrival_time", route[2])
                editor.putString("duration_long", route[3])
                editor.apply()
                startActivity<ContactActivity>()

                Log.d(
                    "So we got this => ",
                    "The distance ${route[0]} and duration ${route[1]} and arrival ${route[2]} final ${route[3]}"
                )

            }
        }
    }

    /**
     * Redraws the current trip from preferences, with missing coordinates defaulting to 0. A green
     * start marker is always added. For NORMAL_ROUTE a red destination is added and the camera
     * fits both points with 200 px padding; other route modes zoom to the start. The camera moves
     * in an on-map-loaded callback, because bounds updates need a laid-out map.
     */
    fun createRouteMarkers() {
        Log.e("The Route marker call=>", "yesssssssssssssss")
        if (mMap != null) {
            //Clear markers and polylines
            clearMap()
            val slatLng =
                (sharedPref.getString("org_lat", "0") ?: "0").toDouble() to (sharedPref.getString("org_lon", "0") ?: "0").toDouble()
            val startingLatlng = LatLng(slatLng.first, slatLng.second)

            val orgMaker = mMap!!.addMarker(MarkerOptions().position(startingLatlng))
            orgMaker.setDraggable(false)
            orgMaker.setTitle("Starting location")
            orgMaker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_green))

            Log.e("THE VALUE of route mode", sharedPref.getInt("route_mode", GuardianApp.NORMAL_ROUTE).toString() + "")
            if (sharedPref.getInt("route_mode", GuardianApp.NORMAL_ROUTE) == GuardianApp.NORMAL_ROUTE) {

                val elatLng = (sharedPref.getString("target_lat", "0") ?: "0").toDouble() to (sharedPref.getString(
                    "target_lon",
                    "0"
                ) ?: "").toDouble()
                val endingLatlng = LatLng(elatLng.first, elatLng.second)

                val endMarker = mMap!!.addMarker(MarkerOptions().position(endingLatlng))
                endMarker.setDraggable(false)
                endMarker.setTitle("Destination")
                endMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red))
                val builder = LatLngBounds.Builder()
                builder.include(startingLatlng)
                builder.include(endingLatlng)
                mMap!!.setOnMapLoadedCallback(object : GoogleMap.OnMapLoadedCallback {
                    override fun onMapLoaded() {
                        mMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200))
                    }
                })
            } else {
                mMap!!.setOnMapLoadedCallback(object : GoogleMap.OnMapLoadedCallback {
                    override fun onMapLoaded() {
                        mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(startingLatlng, zoom.toFloat()))

                    }
                })
            }

        } else {
            Log.e("The Route marker call=>", "Map is null at this point")
        }
    }

    /**
     * Removes all markers and polylines and resets the path anchor and index, so the next segment
     * starts fresh. Callers check the map first.
     */
    fun clearMap() {
        mMap!!.clear()
        lastLocation = null
        lastLocationIndex = 0

    }

    fun drawWalkingRoute() {
        sendMessangerMessage(4)
    }

    /**
     * Draws the service-supplied route as one 15 px line, from lastLocationIndex to the end,
     * posted to the main looper. For example, with index 3 and ten points, points 3 to 9 are drawn
     * and the index becomes 9, so a later, longer list continues from point 9. Message 5 follows.
     * An empty list clears lastLocation but keeps the index.
     */
    fun drawWalkingRoute(latLng: ArrayList<LatLng>?) {
        if (latLng != null && mMap != null) {
            Log.e("The walking Called =>", "the size of array ${latLng.size}")
            var handler = Handler(Looper.getMainLooper())
            // Taken now: the index moves to the last point below, before the runnable runs
            val firstIndex = lastLocationIndex
            handler.post(object : Runnable {
                override fun run() {
                    var newRoute = PolylineOptions()
                        .width(15f)
                        .color(POLYLINE_COLOR)
                        .geodesic(true)
                    Log.e("Second check => ", "The last location index $lastLocationIndex and size ${latLng.size}")
                    for (i in (firstIndex)..(latLng.size - 1)) {
                        newRoute.add(latLng[i])
                    }
                    mMap!!.addPolyline(newRoute)
                }
            })
            if (latLng.size > 0) {
                lastLocation = latLng[latLng.size - 1]
                lastLocationIndex = latLng.size - 1
            } else {
                lastLocation = null
            }
            Log.e("The walking Called =>", "the size of  $lastLocation and $lastLocationIndex")
            sendMessangerMessage(5)

        }
    }

    fun clearLocationPicker() {
        val locationPicker = findViewById<View>(R.id.location_picker) as ImageView
        locationPicker.visibility = View.GONE
        locationPickerShowing = false
        locationBeingSelected = false
    }

    /**
     * Reserves room at the bottom of the map for the button bar: 1 uses the single-button height,
     * 2 the double-button height, and any other value removes the padding.
     */
    fun setMapPadding(buttonBarVisibility: Int) {
        if (mMap != null) {
            var height = 0
            when (buttonBarVisibility) {
                1 -> height = resources.getDimension(R.dimen.single_button_height).toInt()
                2 -> height = resources.getDimension(R.dimen.double_button_height).toInt()
            }

            if (mMap != null) {
                mMap!!.setPadding(0, 0, 0, height)
            }

        }
    }

    /**
     * Sends message 6 to the service and resets the drawing index, so the next route is drawn from
     * its first point.
     */
    fun clearWalkingRoute() {
        sendMessangerMessage(6)
        lastLocationIndex = 0

    }

    /**
     * Starting to watch sends messages 0 and 1 with the trip id and slug. Stopping sends 2 and
     * clears the path anchor, so a later watch does not join onto the old line.
     */
    fun setGuardianWatching(watchingRouteId: String, watchingSlug: String, watching: Boolean) {
        val bundle = Bundle()
        bundle.putString("trip_id", watchingRouteId)
        bundle.putString("slug", watchingSlug)
        if (watching) {
            sendMessangerMessage(0, bundle)
            sendMessangerMessage(1, bundle)
        } else {
            sendMessangerMessage(2, bundle)
            lastLocation = null
        }
    }

    /**
     * Shows a watched trip from a JSON record whose locations are "lat&lng" strings, e.g.
     * "12.5&77.1" becomes (12.5, 77.1). guardian_id is kept for callGuardian. A wander trip gets
     * only the start marker and a zoom on it; other trips also get a red destination and a bounds
     * fit with 200 px padding. A missing field or bad number stops drawing after the map was
     * cleared, and is only logged.
     */
    fun putGuardianMarkers(guardian: JSONObject) {
        Log.d("INSIDE GUARDIAN ARKER", "===================================")
        if (mMap != null) {
            try {
                // Clear polylines and markers in case any existed
                this.clearMap()
                val wanderMode = guardian.getString("travel_mode") == "wander"
                watchNumber = guardian.getString("guardian_id")
                val tempLoc = guardian.getString("source_location").split("&")
                val startingLocation = LatLng(tempLoc[0].toDouble(), tempLoc[1].toDouble())
                mMap!!.addMarker(MarkerOptions().position(startingLocation).draggable(false).title("Starting location").icon(BitmapDescriptorFactory.fromResource(
                    R.drawable.ic_marker_green)))
                if (wanderMode) {
                    mMap!!.setOnMapLoadedCallback(object : GoogleMap.OnMapLoadedCallback {
                        override fun onMapLoaded() {
                            mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(startingLocation, zoom.toFloat()))
                        }
                    })

                } else {
                    val tempLoc2 =
                        guardian.getString("destination_location").split("&")
                    val endLocation = LatLng(tempLoc2[0].toDouble(), tempLoc2[1].toDouble())
                    mMap!!.addMarker(MarkerOptions().position(endLocation).draggable(false).title("Destination").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red)))
                    val builder = LatLngBounds.Builder()
                    builder.include(startingLocation)
                    builder.include(endLocation)
                    mMap!!.setOnMapLoadedCallback(object : GoogleMap.OnMapLoadedCallback {
                        override fun onMapLoaded() {
                            mMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200))
                        }
                    })
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    // The alert call
    fun alert() {
        general!!.showAlert(mode!!)
    }


    /**
     * Sends message 1 with only the trip id, without the slug that setGuardianWatching adds.
     */
    fun startGuardianRouteUpdate(trip_id: String) {
        val bundle = Bundle()
        bundle.putString("trip_id", trip_id)

        Log.e("STRATING Route =>", " with id $trip_id")
        sendMessangerMessage(1, bundle)

    }

    /**
     * Draws a watched person's history as one 12 px line on the main thread and puts the
     * current-location pin at its last point. That point also becomes the anchor for later
     * setGuardianCurrentPos segments. An empty history clears both, and a null history changes
     * nothing.
     */
    fun displayGuardianRoute(history: ArrayList<LatLng>?) {
        if (history != null) {
            val handler = Handler(Looper.getMainLooper())
            handler.post(object : Runnable {
                override fun run() {
                    if (mMap != null) {

                        val hPolylineOpts = PolylineOptions()
                            .width(12f)
                            .color(POLYLINE_COLOR)
                            .geodesic(true)
                        for (i in 0..history.size - 1) {
                            hPolylineOpts.add(history[i])
                        }
                        mMap!!.addPolyline(hPolylineOpts)
                        if (history.size > 0) {
                            Log.e(
                                "HERE ADDING POLYLINE",
                                " WE GOT " + history[history.size - 1].latitude + " and " + history[history.size - 1].longitude
                            )
                            lastLocation = LatLng(history[history.size - 1].latitude, history[history.size - 1].longitude)
                            guardianPin = mMap!!.addMarker(
                                MarkerOptions()
                                    .position(lastLocation!!)
                                    .draggable(false)
                                    .title("Current location")
                                    .anchor(0.5f, 0.5f)
                                    .flat(true)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_spot))
                            )

                        } else {
                            Log.e(
                                "HERE ADDING POLYLINE",
                                "Running else block"
                            )
                            lastLocation = null
                            guardianPin = null
                        }


                    }

                }
            })
        }
    }

    /**
     * Dials watchNumber with ACTION_CALL, asking for CALL_PHONE first when it has not been
     * granted; the call then starts from the permission callback.
     */
    fun callGuardian(view: View) {
        Log.e("The call guardian=>", watchNumber.toString())
        val number = "tel:$watchNumber"
        val intentPhone = Intent("android.intent.action.CALL")
        intentPhone.data = Uri.parse(number)
        if (hasCallingPermissions()) {
            startActivity(intentPhone)
        } else {
            requestCallingPermissionsWithCallback(object : Runnable {
                override fun run() {
                    startActivity(intentPhone)
                }
            })
        }
    }


    fun imOK() {
        general!!.imOkDoke(mode!!)
    }

    /**
     * Callers may be on any thread, so the work is posted to the main looper. It moves the
     * existing pin, or adds one, to the reported position, then adds a trail segment from the
     * previous point.
     */
    fun setGuardianCurrentPos(latitude: Double, longitude: Double) {
        Log.e("HERE Setting Guardian", "Pin to new location")
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                if (mMap != null) {
                    if (guardianPin != null) {

                        guardianPin?.position = LatLng(latitude, longitude)
                    } else {
                        guardianPin = mMap!!.addMarker(
                            MarkerOptions()
                                .position(LatLng(latitude, longitude))
                                .draggable(false)
                                .title("Current location")
                                .anchor(0.5f, 0.5f)
                                .flat(true)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_spot))
                        )
                    }
                }
                addPolylineSegment(LatLng(latitude, longitude))
            }
        })
    }

    /**
     * Fetches the profile image for userId. A JSON reply without an error and with a non-empty
     * image is Base64-decoded into a bitmap; otherwise the default picture is used. A null reply
     * or bad JSON leaves the current image.
     */
    private fun loadImageIfPossible(userId: String) {
        val csrf = sharedPref.getString("csrf_token", "") ?: ""
        TaskManager(csrf, "image", object : AsyncCallback {
            override fun onTaskCompleted(s: String?) {
                if (s != null) {
                    try {
                        val json = JSONObject(s)
                        if (!json.getBoolean("error") && json.getString("image") != "") {
                            val imageByteArray = Base64.decode(json.getString("image"), Base64.DEFAULT)
                            user_image.setImageBitmap(
                                BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.size)
                            )
                        } else {
                            user_image.setImageResource(R.drawable.user_default)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        }).execute(userId)
    }

    /**
     * Collects accelerometer readings in batches. Each event is stored at the next index, and when
     * index reaches 49 the listener is unregistered while awakeScreen checks the batch, then
     * listening resumes. So one batch holds 49 events.
     */
    override fun onSensorChanged(event: SensorEvent) {
        val mSensor: Sensor? = event.sensor

        if (mSensor!!.type == Sensor.TYPE_ACCELEROMETER) {
            accelValuesX[++index] = event.values[0]
            accelValuesY[index] = event.values[1]
            accelValuesZ[index] = event.values[2]

            if (index >= sensorValuesSize - 1) {
                index = 0
                if (sensorManager != null)
                    sensorManager!!.unregisterListener(this)
                awakeScreen()
                if (sensorManager != null)
                    sensorManager!!.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
            }

        }

    }

    /**
     * Looks for the first sample, from slot 5 on, whose magnitude is below 2 m/s²; a device at
     * rest reads about 9.8, and free fall approaches 0. For example (0.5, 1.0, 1.2) gives about
     * 1.64 and triggers. On a hit the screen is woken and the keyguard disabled. Then the "Are you
     * ok" notification is posted when the app is not in front, or General's check runs when it is.
     * Only one hit per batch is handled.
     */
    private fun awakeScreen() {
        for (i in 5..(sensorValuesSize - 1)) {
            val magnitudeFall = Math.sqrt(
                Math.pow(accelValuesX[i].toDouble(), 2.0) + Math.pow(
                    accelValuesY[i].toDouble(),
                    2.0
                ) + Math.pow(accelValuesZ[i].toDouble(), 2.0)
            )
            if (magnitudeFall < 2) {
                Toast.makeText(this, "Fall detected Guardian $i", Toast.LENGTH_SHORT).show()
                if (wakeLock == null) {
                    powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                    wakeLock = powerManager!!.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "com.symeNix.sunny.shoolini.MyGuardian.Activity:AccessActivity"
                    )

                }
                if (wakeLock != null)
                    wakeLock!!.acquire(1000)
                val km = this.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                val kl = km.newKeyguardLock("AccessActivity")
                kl.disableKeyguard()

                if (isAppInBackground(this)) {
                    showSmallNotification()
                } else
                    general!!.checkIfUserOk(mode!!)
                Log.e("Shaken", "yes")
                if (wakeLock != null)
                    wakeLock!!.release()
                break
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

    }

    /**
     * Stores acc_schema and then runs GuardianChangeColorRunnable on AsyncTask's thread pool, off
     * the main thread.
     */
    fun changeColor(schema: Int) {

        AsyncTask.THREAD_POOL_EXECUTOR.execute {
            sharedPref.edit().putInt("acc_schema", schema).apply()
            GuardianChangeColorRunnable(this, schema).run()
        }
    }

    /**
     * Resets SHAKE_ENABLE to false on each mode change, then lets the checkbox set it. The
     * preference is written as soon as the box changes, but tracking starts only when Ok is
     * pressed, or on a later resume when no SensorManager is held yet.
     */
    private fun askToTrackDropEvents() {
        sharedPref.edit().putBoolean("SHAKE_ENABLE", false).apply()
        val builder = AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(R.layout.shake_dialog_box, null, false)
        builder.setView(view)

        val checkBox = view.findViewById<CheckBox>(R.id.shake_check)
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                sharedPref.edit().putBoolean("SHAKE_ENABLE", true).apply()
            } else {
                sharedPref.edit().putBoolean("SHAKE_ENABLE", false).apply()
            }
        }
        builder.setPositiveButton("Ok") { dialog, which ->
            takeAppropriateAction()
        }
        builder.show()
    }

    private fun takeAppropriateAction() {
        if (sharedPref.getBoolean("SHAKE_ENABLE", false)) {
            Toast.makeText(this, "Drop tracking enabled..", Toast.LENGTH_SHORT).show()
            startFallDetection()
        }
    }

    /**
     * Registers for accelerometer events at the normal rate only when AccessManager.isAccSupported
     * approves; otherwise sensorManager stays as it was.
     */
    fun startFallDetection(){
        Log.d("Fall Detection", "Starting fall detection for device......")
        if(AccessManager.isAccSupported(this)){
            sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
            sensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            sensorManager!!.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    /**
     * Unregisters this listener from all sensors but keeps the sensorManager reference.
     */
    fun stopFallDetection(){
        if (sensorManager != null)
            sensorManager!!.unregisterListener(this)
    }

    /**
     * Above API 19 the app counts as in front when any foreground-importance process lists this
     * package. Older versions compare the package of the top activity in the most recent task. A
     * return value of true means in background.
     */
    fun isAppInBackground(context: Context): Boolean {

        var isInBackground = true
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (Build.VERSION.SDK_INT > 19) {
            val runningProcesses = am.runningAppProcesses
            for (processInfo in runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (activeProcess in processInfo.pkgList) {
                        if (activeProcess == context.packageName) {
                            isInBackground = false
                        }
                    }
                }
            }
        } else {
            val taskInfo = am.getRunningTasks(1)
            val componentInfo = taskInfo[0].topActivity
            if (componentInfo?.packageName == context.packageName) {
                isInBackground = false
            }
        }

        return isInBackground
    }

    /**
     * Posts the check-in notification under id 100, so a repeat replaces the previous one. Tapping
     * it opens this activity with SHAKE_EXTRA, which onResume turns into General's check.
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code.
     */
    fun showSmallNotification() {
        val mBuilder = NotificationCompat.Builder(this);
        val resultIntent = Intent(applicationContext, Guardian::class.java);
        resultIntent.putExtra("SHAKE_EXTRA", "SHAKE_EXTRA");
        val resultPendingIntent = PendingIntent.getActivity(
            this,
            0,
            resultIntent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )
        val inboxStyle = NotificationCompat.InboxStyle()
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        val currentDateandTime = sdf.format(Date());
        inboxStyle.addLine("Are you ok")
        val notification: Notification;
        notification = mBuilder.setSmallIcon(R.mipmap.ic_launcher).setTicker("My Guardian").setWhen(0)
            .setAutoCancel(true)
            .setContentTitle("My Guardian")
            .setContentIntent(resultPendingIntent)
            .setVibrate(longArrayOf(500, 700))
            .setStyle(inboxStyle)
            .setWhen(getTimeMilliSec(currentDateandTime))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentText("Are you ok")
            .build();
        val notificationManager = this.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        notificationManager.notify(100, notification)
    }

    // Convert timestamp to milliseconds
    fun getTimeMilliSec(timeStamp: String): Long {
        // Parses a "yyyy-MM-dd HH:mm:ss" timestamp back to epoch milliseconds, and a string that
        // does not parse gives 0. Here it turns the just-formatted current time into the current
        // time rounded down to the second.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        try {
            val date = format.parse(timeStamp)
            return date.time
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return 0
    }

    /**
     * panelDown is true while the panel is down. Sliding up moves three views by hello11's height minus 10
     * px over 280 ms. The background colour is reset 280 ms after sliding back, once that
     * animation is done.
     */
    fun animate() {
        val bottomNavigation = findViewById<BottomNavigationView>(R.id.custom_nav)
        if (panelDown == true) {
            panelDown = false
            val c = findViewById<RelativeLayout>(R.id.hello11)
            c.setBackgroundColor(resources.getColor(R.color.White))
            // The height is read at call time, e.g. a 300 px hello11 moves the three views to
            // -290.
            bottomNavigation.animate().translationY(-(findViewById<RelativeLayout>(R.id.hello11).getHeight().toFloat()) + 10).setDuration(280)
            findViewById<RelativeLayout>(R.id.hello11).animate().translationY(-(findViewById<RelativeLayout>(R.id.hello11).getHeight().toFloat()) + 10).setDuration(280)
            findViewById<HorizontalScrollView>(R.id.scroller).animate().translationY(-(findViewById<RelativeLayout>(R.id.hello11).getHeight().toFloat()) + 10).setDuration(280)
        } else {
            panelDown = true
            bottomNavigation.animate().translationY(0f).setDuration(280)
            findViewById<RelativeLayout>(R.id.hello11).animate().translationY(0f).setDuration(280)
            findViewById<HorizontalScrollView>(R.id.scroller).animate().translationY(0f).setDuration(280)
            Handler().postDelayed({
                val c = findViewById<RelativeLayout>(R.id.hello11)
                c.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            }, 280)
        }
    }

    internal fun updateBottomNavigation(header: String, header2: String, icon: Drawable, icon2: Drawable) {
        val bottomNavigation = findViewById<BottomNavigationView>(R.id.custom_nav)
        bottomNavigation.getMenu().getItem(0).setTitle(header)
        bottomNavigation.getMenu().getItem(0).setIcon(icon)
        bottomNavigation.getMenu().getItem(2).setTitle(header2)
        bottomNavigation.getMenu().getItem(2).setIcon(icon2)

    }

    fun subtractWanderTime(view: View) {
    }

    /**
     * Shared across instances. notificationReceiver holds the resumed activity, so code outside it
     * can reach the screen.
     */
    companion object {

        // Google places API
        var PLACES_API_BASE = "https://maps.googleapis.com/maps/api"
            private set
        var OUT_JSON = "/json"
            private set

        // Walking route colour
        val POLYLINE_COLOR = Color.argb(178, 66, 121, 254)

        var notificationReceiver: NotificationReceiver? = null

        /**
         * Zoom level for every camera move that targets a single point.
         */
        var zoom = 16
            private set

        /**
         * Appended to both Maps web-service URLs and masked in the route log.
         */
        const val API_KEY = "YOUR_API_KEY"
    }

}
