/*
 * Robolectric tests that drive the TrackMap screen end to end against LocalServers, through the
 * map, spinner and service stubs. open builds the screen, grabs the GoogleMap from its fragment,
 * and waits until TrackMap has asked UpdateService to poll every vehicle (ID "all"). With withFix
 * it first grants location permissions and later feeds a GPS position. pickRoute and pickVehicle
 * select spinner entries by their labels and wait for the visible result. The tests then read
 * markers, camera, polylines, info windows, spinner items, toasts and started intents, along with
 * TrackMap's static selectedVehicle and newVehicleList. Every screen built is kept in screens, and
 * any UpdateService built is kept in service, so that both are torn down after each test.
 */
package com.symeNix.sunny.shoolini

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.symeNix.sunny.shoolini.Services.BoundService
import com.symeNix.sunny.shoolini.Services.UpdateService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrackMapTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by the polling test, and destroyed in closeScreens.
     */
    private var service: ServiceController<UpdateService>? = null
    /**
     * Every screen a test builds, so that closeScreens can pause, stop and destroy each one.
     */
    private val screens = ArrayList<ActivityController<TrackMap>>()
    private lateinit var map: GoogleMap
    /**
     * Holds the last started-service intent between calls, because reading nextStartedService
     * removes the intent from the queue.
     */
    private var lastService: Intent? = null

    @Before
    fun servers() {
        server.LocalServers.start()
        // a spinner selection is reported once, on layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    @After
    fun closeScreens() {
        // The service is destroyed first, and then every screen is taken through pause, stop and
        // destroy.
        service?.destroy()
        screens.forEach { it.pause().stop().destroy() }
        // Cleared so that the real-spinner setting does not carry over into other tests run in the
        // same process.
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    /**
     * Every wait here passes idleUntil a 20_000 limit and a 50 ms Duration. The description names
     * what was awaited.
     */
    private fun waitUntil(what: String, cond: () -> Boolean) = idleUntil(what, 20_000, Duration.ofMillis(50), cond)

    /** The ID of the last UpdateService start TrackMap asked for. */
    private fun serviceId(): String? {
        // Drains the queue of started services and keeps only the last intent. For example, if
        // TrackMap started services with ID "all" and then "1", lastService ends on the "1"
        // intent. When the queue is empty, the previous intent stays, so a repeated call returns
        // the same ID.
        while (true) lastService = shadowOf(app).nextStartedService ?: break
        return lastService?.getStringExtra("ID")
    }

    /**
     * A spinner without an adapter counts as 0 items and gives an empty list.
     */
    private fun items(s: Spinner) = (0 until (s.adapter?.count ?: 0)).map { s.adapter.getItem(it).toString() }
    /**
     * first throws when no marker has this title, which fails the test.
     */
    private fun marker(title: String): Marker = map.markers.first { it.title == title }

    /** TrackMap as the user opens it: the routes arrive and "Select route" shows every vehicle. */
    private fun open(withFix: Boolean = false): TrackMap {
        // Permissions and the GPS provider are set before the screen is built, so that TrackMap
        // finds them during setup.
        if (withFix) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE)
            shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        }
        // setup() takes the activity through create, start and resume. The controller is recorded
        // for teardown.
        val track = Robolectric.buildActivity(TrackMap::class.java).setup().also { screens.add(it) }.get()
        (track.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // Needs both the map callback and a service start with ID "all", which is what the screen
        // shows under "Select route".
        waitUntil("all vehicles shown") { ::map.isInitialized && serviceId() == "all" }
        if (withFix) {
            // The GPS position is fed only after the screen is up and listening. Its latitude of
            // 30.86 is the start of the path checked later.
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER)
                .apply { latitude = 30.8600; longitude = 77.1250; accuracy = 5f; time = System.currentTimeMillis() })
            waitUntil("location fix") { track.mCurrentLocation != null }
        }
        return track
    }

    private fun pickRoute(track: TrackMap, name: String) {
        val routes = track.findViewById<Spinner>(R.id.locationRoute)
        // The index comes from the adapter's own labels, so the tests do not depend on where a
        // route sits in the list.
        routes.setSelection(items(routes).indexOf(name))
        // Stop markers carry the tag STOPPAGE_MARKER, so any such marker shows that the route has
        // been drawn.
        waitUntil("route $name shown") { map.markers.any { it.tag == "STOPPAGE_MARKER" } }
    }

    private fun pickVehicle(track: TrackMap, name: String) {
        val buses = track.findViewById<Spinner>(R.id.locationBuses)
        buses.setSelection(items(buses).indexOf(name))
        // Waits on TrackMap's static selectedVehicle, which is set once the selection has been
        // handled.
        waitUntil("vehicle $name picked") { TrackMap.selectedVehicle == name }
    }

    @Test
    fun routesFillTheSpinnerOnTheSilverMapBehindTheHider() {
        var track = open()
        // Two fixed entries come first, followed by the route names from the server.
        assertEquals(listOf("Select route", "All route vehicles", "Solan", "Kandaghat"), items(track.findViewById(R.id.locationRoute)))
        assertEquals(app.resources.openRawResource(R.raw.silver).reader().readText(), map.mapStyle.json)
        assertEquals(listOf("HP14 A 1207", "HP14 A 1208", "HP14 B 2209"), map.markers.map { it.title })
        // A vehicle marker's snippet joins its name and phone number with "&".
        assertEquals("HP14 A 1207&919800000011", marker("HP14 A 1207").snippet)
        assertEquals(View.VISIBLE, track.findViewById<View>(R.id.transport_hider).visibility)

        // The preference is written and applied before a second screen is built, and only that new
        // screen is checked.
        app.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("TRANSPORT_MODULE_SHOULD_VISIBLE", "1").apply()
        track = Robolectric.buildActivity(TrackMap::class.java).setup().also { screens.add(it) }.get()
        assertEquals(View.GONE, track.findViewById<View>(R.id.transport_hider).visibility)
    }

    @Test
    fun pickingARouteShowsItsStopsAndVehiclesAndPollsThatRoute() {
        val track = open()
        pickRoute(track, "Solan")
        // Choosing a route centres the camera at this point with zoom 12.
        assertEquals(LatLng(30.8634, 77.1197), map.cameraPosition.target)
        assertEquals(12f, map.cameraPosition.zoom)
        assertEquals(listOf("Oachghat", "Bajhol"), map.markers.filter { it.tag == "STOPPAGE_MARKER" }.map { it.title })
        // newVehicleList holds only the chosen route's vehicles, and the next line checks that
        // each of them is a marker on the map.
        assertEquals(listOf("HP14 A 1207", "HP14 A 1208"), TrackMap.newVehicleList.map { it.title })
        assertTrue(TrackMap.newVehicleList.all { it in map.markers })
        assertEquals(listOf("Select vehicle", "All vehicles", "HP14 A 1207", "HP14 A 1208"), items(track.findViewById(R.id.locationBuses)))
        // After "Solan" is picked, the last service start polls ID "1".
        assertEquals("1", serviceId())

        // Index 1 is "All route vehicles", which polls "all" again and lists all 3 vehicles.
        track.findViewById<Spinner>(R.id.locationRoute).setSelection(1)
        waitUntil("all route vehicles") { serviceId() == "all" }
        assertEquals(3, TrackMap.newVehicleList.size)
    }

    @Test
    fun pollingMovesTheMarkersAndTheBroadcastReachesTrackMap() {
        val track = open(withFix = true)
        pickRoute(track, "Solan")
        pickVehicle(track, "HP14 A 1207")
        val distance = track.findViewById<TextView>(R.id.distanceText)
        waitUntil("first directions") { distance.text.isNotEmpty() }
        // The text is emptied so that the wait on the last line passes only once directions are
        // written again after the broadcast.
        distance.text = ""
        val bus = marker("HP14 A 1207")
        val before = bus.position
        // This call also refreshes lastService, and the next line starts the service with that
        // intent, so the service polls route "1".
        assertEquals("1", serviceId())
        // startCommand(0, 1) passes flags 0 and start ID 1, as a first start would.
        service = Robolectric.buildService(UpdateService::class.java, lastService).create().startCommand(0, 1)
        waitUntil("marker moved") { bus.position != before }
        waitUntil("directions after the broadcast") { distance.text.isNotEmpty() }
    }

    @Test
    fun pickingAVehicleWithAFixGivesDistanceDurationAndThePath() {
        val track = open(withFix = true)
        pickRoute(track, "Solan")
        pickVehicle(track, "HP14 A 1207")
        val bus = marker("HP14 A 1207").position
        // Picking a vehicle centres the camera on its marker, to within 1e-5 degrees.
        assertEquals(bus.latitude, map.cameraPosition.target.latitude, 1e-5)
        assertEquals(bus.longitude, map.cameraPosition.target.longitude, 1e-5)
        waitUntil("directions") { track.findViewById<TextView>(R.id.durationText).text.isNotEmpty() }
        assertEquals(View.VISIBLE, track.findViewById<View>(R.id.distance_holder).visibility)
        // Accepts texts such as "1.2 km" or "850 m". The duration check accepts "1 min" or "12
        // mins".
        assertTrue(track.findViewById<TextView>(R.id.distanceText).text.matches(Regex("[0-9.]+ k?m")))
        assertTrue(track.findViewById<TextView>(R.id.durationText).text.matches(Regex("[0-9]+ mins?")))
        val path = map.polylines.single().options
        assertEquals(Color.parseColor("#0078fb"), path.color)
        // The path runs from the fed GPS position (30.86) to the bus.
        assertEquals(30.86, path.points.first().latitude, 1e-5)
        assertEquals(bus.latitude, path.points.last().latitude, 1e-5)
    }

    @Test
    fun tappingAVehiclesInfoWindowOffersToCallItsPhone() {
        val track = open()
        pickRoute(track, "Solan")
        val bus = marker("HP14 A 1207")
        bus.showInfoWindow()
        // The info window shows only the part of the snippet after "&", and it shows the call
        // button.
        assertEquals("919800000011", map.infoWindow.findViewById<TextView>(R.id.snippet).text.toString())
        assertEquals(View.VISIBLE, map.infoWindow.findViewById<View>(R.id.button).visibility)
        marker("Bajhol").showInfoWindow()
        // A stop marker shows "Bus Stoppage" and hides the call button.
        assertEquals("Bus Stoppage", map.infoWindow.findViewById<TextView>(R.id.snippet).text.toString())
        assertEquals(View.GONE, map.infoWindow.findViewById<View>(R.id.button).visibility)

        // Taps the bus's info window, confirms the dialog, and runs the main looper so that the
        // outcome is posted.
        fun call() {
            map.onInfoWindowClickListener.onInfoWindowClick(bus)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        call()
        // Without CALL_PHONE, confirming only shows this toast.
        assertEquals("Please provide calling permissions to app in settings.", ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        call()
        // Once the permission is granted, confirming starts an ACTION_CALL to the bus's number.
        val dial = shadowOf(track).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertEquals("tel:919800000011", dial.dataString)
    }

    @Test
    fun boundServiceHandsItsClientTheRunningService() {
        val bound = Robolectric.buildService(BoundService::class.java).create().get()
        // The "ID" extra of the bind intent becomes the service's type.
        val binder = bound.onBind(Intent().putExtra("ID", "1")) as BoundService.MyBinder
        assertSame(bound, binder.getService())
        assertEquals("1", binder.getService().type)
    }
}
