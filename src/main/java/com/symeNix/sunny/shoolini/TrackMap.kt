/*
 * Shows a transport map: it loads routes and vehicles from a server into a route spinner, puts
 * vehicle and stop markers on a Google map, and draws driving paths fetched from a directions
 * service. The flow starts in onCreate, which builds the GoogleApiClient and location request,
 * asks for the map asynchronously and starts the route download; onStart connects the client,
 * onConnected checks location settings and permissions, and fixes then arrive in
 * onLocationChanged, which moves the user's marker. Route and vehicle data sit in companion lists
 * that other classes can read and change, and the companion also holds the map once onMapReady has
 * run. A local broadcast with the update action re-requests the path from the user's position to
 * the vehicle chosen in the vehicle spinner. Tapping a vehicle's info window offers to phone the
 * number stored in its marker snippet.
 */
package com.symeNix.sunny.shoolini

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.symeNix.sunny.shoolini.DataObject.DirectionObject
import com.symeNix.sunny.shoolini.DataObject.RouteData
import com.symeNix.sunny.shoolini.DataObject.RouteObject
import com.symeNix.sunny.shoolini.DataObject.Stoppage
import com.symeNix.sunny.shoolini.Services.ConnectivityChangeReceiver
import com.symeNix.sunny.shoolini.Singelton.GsonRequest
import com.symeNix.sunny.shoolini.Singelton.VolleySingleton
import com.symeNix.sunny.shoolini.Utils.ConnectivityManager
import com.symeNix.sunny.shoolini.Utils.Helper
import com.symeNix.sunny.shoolini.Utils.InfoView
import com.symeNix.sunny.shoolini.Utils.OnInfoClick
import com.symeNix.sunny.shoolini.Utils.RouteAdapter

import kotlinx.android.synthetic.main.activity_track_map.*

import org.jetbrains.anko.toast

/**
 * Activity that is both the map-ready callback and the location listener, so the map, the API
 * client and the location fixes all report back into this one instance.
 */
class TrackMap : AppCompatActivity(), OnMapReadyCallback,
        GoogleMap.OnMarkerDragListener,
        GoogleApiClient.ConnectionCallbacks,
        LocationListener {
    /**
     * Created in onCreate, registered for connectivity-change broadcasts in onResume and
     * unregistered in onPause.
     */
    private  var connectivityReceiver: ConnectivityChangeReceiver? = null
    private lateinit var mapFragment: SupportMapFragment
    private var mGoogleApiClient: GoogleApiClient? = null
    private var mLocationRequest: LocationRequest? = null
    /**
     * Latest fix from the fused provider; null until the first onLocationChanged, and updateUI
     * does nothing but log while it is null.
     */
    var mCurrentLocation: Location? = null
    private var latitudeValue: Double = 0.0
    private var longitudeValue: Double = 0.0
    /**
     * The one "Current location" marker; created on the first fix and then only moved.
     */
    private var currentLocationMarker: Marker? = null
    /**
     * Path drawn by the last single-route request; it is removed before the next one is drawn.
     */
    private var previousPoly: Polyline? = null
    private var customInfoWindow: ViewGroup? = null
    private var infoTouchListener: OnInfoClick? = null
    private var yourLocationMarker: MarkerOptions? = null
    private lateinit var updateReceiver: BroadcastReceiver
    var previousPolyUser: Polyline? = null
    var preIntent: Intent? = null

    /**
     * Checked as a set by PermissionHelper in onConnected before location updates start.
     */
    val permissionArray: Array<String> = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_WIFI_STATE)

    /**
     * Flattened from every route by showEverything; drawEverything puts one marker on the map for
     * each entry.
     */
    private val allVehicles: MutableList<RouteData.Vehicle> = ArrayList()
    private val allRoutes: MutableList<RouteData.Data> = ArrayList()
    /**
     * Paths drawn with isAll set; they build up until a single-route draw removes them from the
     * map.
     */
    private val allPolylines: MutableList<Polyline> = ArrayList()

    /**
     * Shared state kept outside any instance, so markers and vehicle data outlive a recreated
     * activity until onDestroy clears trackList and selectedVehicle.
     */
    companion object {
        // Copies the new coordinates into every vehiclesList entry with the same vehicle_name and
        // sets the rotation on every marker whose title matches; marker positions are left as they
        // are.
        fun updateVehicleListCoordinates(vehicle: RouteData.Vehicle, rot: Float)
        {
            vehiclesList.forEach {
                if(it.vehicle_name == vehicle.vehicle_name)
                {
                    it.latitude = vehicle.latitude
                    it.longitude = vehicle.longitude
                }
            }

            newVehicleList.forEach {
                if(it.title == vehicle.vehicle_name)
                {
                    it.rotation = rot
                }
            }
        }

        private val TAG = TrackMap::class.java.simpleName

        // Set in onMapReady; it stays null until then, so callers either use ?. or must run only
        // after the map is ready.
        internal var mMap: GoogleMap? = null
        private var PERMISSION_LOCATION_REQUEST_CODE = 100
        var vehiclesList: ArrayList<RouteData.Vehicle> = ArrayList()
        var trackList : ArrayList<Double> = ArrayList()

        var selectedVehicle: String = ""

        // Vehicle markers, each titled with its vehicle name; hideOtherMarkers, reloadMarkers,
        // filterMarker and updateVehicleListCoordinates all find markers by that title.
        val newVehicleList = ArrayList<Marker>()
        val newStoppagesList = ArrayList<Marker>()

        var sourcePosition: String = ""

        // Read-only view of newVehicleList rather than a copy, so it shows later changes too.
        val vehicleMarkers: List<Marker>
            get() = newVehicleList

        // Does nothing while the map is not ready, because of the safe call.
        fun moveCamera(pos: LatLng) {
            mMap?.moveCamera(CameraUpdateFactory.newLatLng(pos))
        }

        val getSelectedVehicle: String = ""
    }

    /**
     * All three drag callbacks set the title to the LatLng's toString and show the info window
     * again, so the window follows the marker as it moves.
     */
    override fun onMarkerDragEnd(marker: Marker?) {
        marker?.title = marker?.position.toString()
        marker?.showInfoWindow()
    }

    override fun onMarkerDragStart(marker: Marker?) {
        marker?.title = marker?.position.toString()
        marker?.showInfoWindow()
    }

    override fun onMarkerDrag(marker: Marker?) {
        marker?.title = marker?.position.toString()
        marker?.showInfoWindow()
    }


    /**
     * The order matters: the client and the location request must exist before init and before
     * onStart, which calls connect() on the client with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track_map)
        setSupportActionBar(my_toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (mGoogleApiClient == null) {
            mGoogleApiClient = GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addApi(LocationServices.API).build()
        }
        connectivityReceiver= ConnectivityChangeReceiver()
        mLocationRequest = createLocationRequest()
        // The fragment calls onMapReady later, so mMap is still null for the rest of onCreate.
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        Log.e("WHAT THE HELL", "CREATE CALLED")
        init()
        // Runs only when the device is online, the vehicle spinner has a selection other than its
        // two header entries and a location fix exists; it then asks for a route from the user's
        // position to that vehicle and shows distance and duration.
        updateReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if(ConnectivityManager.isConnected(this@TrackMap))
                {
                    if(locationBuses != null && locationBuses.selectedItem != null) {
                        if (intent?.action == "com.example.transport.UPDATE") {
                            if (locationBuses.selectedItem.toString() != "Select vehicle" && locationBuses.selectedItem.toString() != "All vehicles") {
                                // filterCord gives ("", "") when no vehicle has that name, and
                                // those empty strings are then passed to Helper.getUrl.
                                val pair = TrackMap.vehiclesList.filterCord(locationBuses.selectedItem.toString())
                                if (mCurrentLocation != null) {
                                    val url = Helper.getUrl(mCurrentLocation?.latitude.toString(), mCurrentLocation?.longitude.toString(),
                                            pair.first, pair.second)
                                    Log.e("directionPathRe", url)
                                    getDirectionPathFromApi(url, true)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Only "1" hides transport_hider; "0", the default "-1" used when the key is missing and
        // any other value leave it visible.
        val sharedPreferences = this.getSharedPreferences("default", Context.MODE_PRIVATE)
        val transportModule = sharedPreferences.getString("TRANSPORT_MODULE_SHOULD_VISIBLE", "-1")
        Log.e("SO HERE WE GO" , "FROM THE TRANSPORT MODULE STATUS " + transportModule)
        if(transportModule == "0"){
            transport_hider.visibility = View.VISIBLE
        }
        else if(transportModule == "1")
            transport_hider.visibility = View.GONE
        else
            transport_hider.visibility = View.VISIBLE
    }

    /**
     * Called from onCreate once mLocationRequest is set, so the first branch runs; updateUI only
     * logs there, because no fix has arrived yet.
     */
    fun init() {
        Log.e("WHAT THE HELL", "INIT CALLED")
        if (mLocationRequest != null) {
            mLocationRequest = createLocationRequest()
            updateUI()
        }
        getRoutesAndVehicles()
        // Route spinner selections go to RouteItemSelectedListener, which is given this activity.
        locationRoute.onItemSelectedListener = RouteItemSelectedListener(this)
    }

    /**
     * Shows only the markers whose title equals selectedVehicle and hides the rest; a name with no
     * marker hides them all.
     */
    internal fun hideOtherMarkers(selectedVehicle: String) {
        if (TrackMap.newVehicleList.size > 0) {
            for (o in TrackMap.newVehicleList) {
                o.isVisible = o.title == selectedVehicle
            }
        }
    }

    /**
     * Gathers the indices whose destination matches name with case ignored, then returns the
     * element at the first index; null when nothing matches.
     */
    internal fun RouteData.filterData(name: String): RouteData.Data?
    {
        val n = ArrayList<Int>()
        (0 until data.size).forEach{
            if(data[it].destination.equals(name, true))
            {
                n.add(it)
            }
        }
        n.forEach {
            return data[it]
        }
        return null
    }

    /**
     * Clears the list of stop markers but does not remove the old ones from the map; refreshMap is
     * what removes them.
     */
    internal fun addStoppagesToThePath(stoppagePoints: ArrayList<Stoppage>) {
        TrackMap.newStoppagesList.clear()
        stoppagePoints.forEach {
            // The position field holds "lat&lon". Missing '&' throws IndexOutOfBounds, and
            // non-numeric parts throw NumberFormatException.
            val latlon = it.position.split("&")
            mMap?.let { mMap ->
                val o = mMap.addMarker(MarkerOptions().position(LatLng(latlon[0].toDouble(), latlon[1].toDouble())).title(it.name)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.stop)))
                // The tag makes the info window adapter and prepareInfoWindow treat this marker as
                // a stop and hide the call button.
                o.tag = "STOPPAGE_MARKER"
                o.snippet = it.name
                TrackMap.newStoppagesList.add(o)
            } ?: this@TrackMap.toast(" Map is null here")
        }
    }

    /**
     * Gives every vehicle marker the bus icon; when isExecute is true, every marker except
     * vehicleName's is also made visible again.
     */
    internal fun reloadMarkers(vehicleName: String, isExecute: Boolean) {
        if (newVehicleList.size > 0) {
            for (o in newVehicleList) {
                if (o.title == vehicleName) {
                    o.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bus))
                }else{
                    o.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bus))
                    if(isExecute)
                        o.isVisible = true
                }
            }
        }
    }

    /**
     * Destructuring takes component2..4 of the vehicle as name, latitude and longitude; returns
     * the first match, or a pair of empty strings when nothing matches.
     */
    internal fun List<RouteData.Vehicle>.filterCord(vehicleName: String) : Pair<String, String>
    {
        forEach {
            val (_, name, lat, lon) = it
            if(name == vehicleName)
            {
                return Pair(lat, lon)
            }
        }
        return Pair("", "")
    }

    /**
     * Linear search by title; returns the first match, or null.
     */
    private fun filterMarker(vehicleName: String): Marker? {
        for (o in newVehicleList) {
            if (o.title == vehicleName)
                return o
        }
        return null
    }

    override fun onLocationChanged(location: Location?) {
        mCurrentLocation = location
        // The marker and the first-fix zoom need the map; a fix before onMapReady is only stored.
        if (mMap != null) updateUI()
    }

    /**
     * Indexes 0 and 1 hold the two header strings that updateReceiver checks for, so a vehicle's
     * spinner position is its list index plus two.
     */
    fun List<RouteData.Vehicle>.filterVehicleName() : ArrayList<String>
    {
        val i = ArrayList<String>()
        i.add("Select vehicle")
        i.add("All vehicles")

        forEach {
            i.add(it.vehicle_name)
        }

        return i
    }

    /**
     * Asks for high-accuracy fixes every 1000 ms, and no faster than that.
     */
    private fun createLocationRequest(): LocationRequest {
        return LocationRequest().apply {
            interval = 1000
            fastestInterval = 1000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
    }

    /**
     * Starts location updates only when the settings check comes back SUCCESS and
     * PermissionHelper.checkPermissions() returns true; any other status gives no updates.
     * mLocationRequest must already exist, which onCreate ensures.
     */
    override fun onConnected(bundle: Bundle?) {
        val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest!!)

        val result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build())
        result.setResultCallback { result ->
            val status = result.status
            if (status.statusCode == LocationSettingsStatusCodes.SUCCESS) {
                Log.e(this.javaClass.simpleName, "Connection method has been called")
                val permissionHelper = PermissionHelper(this, permissionArray)
                if (permissionHelper.checkPermissions()) {
                    enableMyLocation()
                }
            }
        }
    }

    private fun startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this)
    }

    /**
     * Checks only the first grant result and ignores requestCode, so any permission request that
     * comes back with a first grant turns on the location layer.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An interrupted permission request delivers empty results
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enableMyLocation()
            toast("Good")
        }
    }


    /**
     * Stores the map in the companion, sets its style and info windows, and points the camera at a
     * fixed start position with zoom 0 until the first fix animates it to zoom 14.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        googleMap.setOnMarkerDragListener(this)

        mMap?.isBuildingsEnabled = true
        mMap?.mapType = GoogleMap.MAP_TYPE_NORMAL
        mMap?.uiSettings!!.isRotateGesturesEnabled = false
        mMap?.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(LatLng(30.9045, 77.0967), 0f, 0f, 0f)))
        // Customise the styling of the base map using a JSON object defined
        // in a raw resource file.
        try {
            val success = mMap!!.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(this, R.raw.silver))
            // Sits inside the try, so it is skipped when the style resource is missing.
            setLocationButtonPosition()
            if (!success) {
                Log.e(TAG, "Style parsing failed.")
            }
        } catch (e: Resources.NotFoundException) {
            Log.e(TAG, "Can't find style. Error: ", e)
        }

        val customInfoLayout : InfoView = findViewById(R.id.location_frag_wrapper)
        // The custom wrapper layout is given the map and a 60 dp offset, converted to pixels, for
        // placing info windows.
        customInfoLayout.init(mMap!!, Helper.dpToPx(60, this))
        // One inflated view serves as the info window for every marker; getInfoContents refills it
        // on each call.
        customInfoWindow = LayoutInflater.from(this).inflate(R.layout.info_window_layout, null) as ViewGroup

        val callButton : ImageButton = customInfoWindow?.findViewById(R.id.button)!!
        var vehName : TextView?= customInfoWindow!!.findViewById(R.id.title)
        var vehSnippet : TextView? = customInfoWindow!!.findViewById(R.id.snippet)
        infoTouchListener = OnInfoCallClick(this,
                callButton
                , callButton
                , resources.getDrawable(R.drawable.instagram)
                , resources.getDrawable(R.drawable.linkedin))

        mMap!!.setInfoWindowAdapter(object: GoogleMap.InfoWindowAdapter{
            // Returning null makes the map use the default window frame and ask getInfoContents
            // for the inner view.
            override fun getInfoWindow(marker: Marker?): View? {
                return null
            }

            override fun getInfoContents(marker: Marker?): View? {
                if(vehName != null && vehSnippet != null && marker != null)
                {
                    vehName?.text = marker.title
                    // Vehicle snippets are "name&phone", so index 1 is the phone number; stop
                    // snippets hold only the name and are caught by the tag check after this.
                    val snippet = marker.snippet.split("&")
                    if(snippet.size>=2 && marker.tag != "STOPPAGE_MARKER")
                    {
                        vehSnippet?.text = snippet[1]
                        callButton.visibility  = View.VISIBLE
                    }
                    if(marker.tag == "STOPPAGE_MARKER" )
                    {
                        vehSnippet?.text = "Bus Stoppage"
                        callButton.visibility  = View.GONE
                    }
                }

                infoTouchListener?.setMarker(marker)
                customInfoLayout.initInfoWindow(marker, this@TrackMap.customInfoWindow)

                return customInfoWindow
            }
        })
        // A tap calls callNumber only when the snippet has an '&'; for vehicle markers that gives
        // the phone number.
        mMap?.setOnInfoWindowClickListener(object: GoogleMap.OnInfoWindowClickListener{
            override fun onInfoWindowClick(marker: Marker?) {
                if (marker != null) {
                    val snippet = marker.snippet.split("&")
                    if(snippet.size>=2)
                    {
                        callNumber(snippet[1])
                    }
                }
            }
        })
    }

    /**
     * ACTION_CALL needs CALL_PHONE to be granted at runtime, so callNumber checks this before it
     * starts the call.
     */
    private fun hasCallingPermissions(): Boolean =
            ContextCompat
                    .checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED


    /**
     * Gets the my-location button by walking the map fragment's view tree and changes its
     * RelativeLayout rules; setMargins takes pixels, so the 20 and 160 margins are not scaled by
     * density.
     */
    private fun setLocationButtonPosition() {
        val locationButton = (mapFragment.view?.findViewById<View>(Integer.parseInt("1"))?.parent as View).findViewById<View>(Integer.parseInt("2"))
        val rlp = locationButton.layoutParams as RelativeLayout.LayoutParams
        // position on bottom right
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        rlp.setMargins(0, 0, 20, 160)
    }

    /**
     * Needs mMap to be ready; onLocationChanged makes sure of this, and isFirst makes only the
     * first fix animate the camera.
     */
    private fun assignLocationValues(location: Location?) {
        if (location != null) {
            latitudeValue = location.latitude
            longitudeValue = location.longitude
            Log.e(TAG, "Latitude: $latitudeValue Longitude: $longitudeValue")
            markStartingLocationOnMap(mMap!!, LatLng(latitudeValue, longitudeValue))
            if(isFirst)
            {
                addCameraToMap(LatLng(latitudeValue, longitudeValue))
                isFirst=false
            }
        }
    }

    private fun addCameraToMap(location: LatLng)
    {
        val cameraPosition = CameraPosition.Builder()
                .target(LatLng(location.latitude, location.longitude)).zoom(14f).build()
        mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    private fun showPermissionAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("")
        builder.setMessage("")
        builder.create()
        builder.setPositiveButton("OK"
        ) { _, _ ->
            if (ActivityCompat.checkSelfPermission(this@TrackMap, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this@TrackMap, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this@TrackMap, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_LOCATION_REQUEST_CODE)
            }
        }
        builder.setNegativeButton("Cancel"
        ) { _, _ -> Toast.makeText(this@TrackMap, "", Toast.LENGTH_LONG).show() }
        builder.show()
    }

    /**
     * Volley request with a 5000 ms timeout and zero retries. The parsed DirectionObject goes to
     * the success listener, which draws the path in the given colour; isAll decides whether the
     * path adds to the others or replaces them.
     */
    internal fun getDirectionPathFromApi(directionPath: String, showDistance : Boolean, isAll: Boolean = false,
                                        color: String = "#0078fb")
    {
        val gsonRequest = GsonRequest<DirectionObject>(Request.Method.GET, directionPath,
                DirectionObject::class.java, createRequestSuccessListener(showDistance, isAll, color), createRequestErrorListener())
        gsonRequest.retryPolicy = DefaultRetryPolicy(5000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(gsonRequest)
    }

    /**
     * Keeps reusing one MarkerOptions object and only updates its position.
     */
    private fun setDefaultMarkerOption(location: LatLng) {
        if (yourLocationMarker == null) {
            yourLocationMarker = MarkerOptions()
        }
        yourLocationMarker!!.position(location)
    }

    /**
     * The camera jumps to the location only when the marker is first created; after that the
     * marker just moves.
     */
    private fun markStartingLocationOnMap(mapObject: GoogleMap, location: LatLng) {
        if (currentLocationMarker != null) {
            currentLocationMarker!!.position = MarkerOptions().position(location)
                    .title("Current location").position
        }else{
            currentLocationMarker = mapObject.addMarker(MarkerOptions().position(location).title("Current location"))
            mapObject.moveCamera(CameraUpdateFactory.newLatLng(location))
        }
    }


    /**
     * connect() leads to onConnected, which starts location updates; onStop disconnects, which
     * stops them.
     */
    override fun onStart() {
        mGoogleApiClient!!.connect()
        Log.e(TAG, "onStart fired ..............")
        super.onStart()
    }

    override fun onStop() {
        mGoogleApiClient!!.disconnect()
        Log.e(TAG, "onStop fired ..............")
        super.onStop()
        Log.e(TAG, "isConnected ...............: " + mGoogleApiClient!!.isConnected)
    }

    /**
     * Removes the markers from the map but leaves both lists as they are; callers clear them if
     * needed. The parameters hide the companion lists of the same names.
     */
    internal fun refreshMap(newVehicleList: ArrayList<Marker>, newStoppagesList: ArrayList<Marker>)
    {
        for (o in newVehicleList) {
            o.remove()
        }
        for (o in newStoppagesList) {
            o.remove()
        }
    }

    /**
     * Draws only when the directions status is "OK"; any exception thrown while parsing or drawing
     * is caught and printed, so a bad response draws nothing.
     */
    private fun createRequestSuccessListener(showDistance: Boolean, isAll: Boolean, color: String): Response.Listener<DirectionObject> {
        return Response.Listener { response ->
            try {
                Log.e("rrr", response.toString())
                if (response.status == "OK") {
                    drawRouteOnMap(mMap!!, getDirectionPolylines(response.routes, showDistance), isAll, color)
                } else {
                    print("Coordinate unreachable")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Joins the decoded points of every step of every leg of every route into one list. With
     * showDistance, each leg writes its distance and duration to the same views, so the last leg's
     * values are the ones shown.
     */
    private fun getDirectionPolylines(routes: List<RouteObject>, showDistance: Boolean): List<LatLng> {
        var directionList:MutableList<LatLng> = ArrayList()

        for (route in routes) {
            val legs = route.legs
            for (leg in legs) {
                val steps = leg.steps
                val distance = leg.distance
                val duration = leg.duration
                if(showDistance){
                    if(distance_holder.visibility != View.VISIBLE){
                        distance_holder.visibility = View.VISIBLE
                    }
                    distanceText.text = distance.text
                    durationText.text = duration.text
                }
                for (step in steps) {
                    val polyline = step.polyline
                    val steps_each = steps.size
                    Log.e("TAG1", "" + steps_each)
                    val points = polyline.points
                    val singlePolyline = decodePoly(points)
                    for (direction in singlePolyline) {
                        directionList.add(direction)
                    }
                }
            }


        }
        return directionList
    }

    /**
     * Failed direction requests go to CreateRequestErrorPrinter and nothing is drawn.
     */
    private fun createRequestErrorListener(): Response.ErrorListener {
        return Response.ErrorListener(CreateRequestErrorPrinter)
    }

    /**
     * With isAll the path is added to allPolylines. Without it, every saved path and the previous
     * single path are removed from the map first. Color.parseColor throws on a malformed colour
     * string.
     */
    private fun drawRouteOnMap(map: GoogleMap, positions: List<LatLng>, isAll : Boolean, color: String) {
        val options = PolylineOptions().width(8f).color(Color.parseColor(color)).geodesic(true)
        options.addAll(positions)
        if(isAll)
        {
            val polyline = map.addPolyline(options)
            allPolylines.add(polyline)
        }else {
            if(allPolylines.size>0)
            {
                for (o in allPolylines) {
                    o.remove()
                }
            }
            if(previousPoly != null)
            {
                previousPoly!!.remove()
            }
            previousPoly = map.addPolyline(options)
        }
        // The camera centres on positions[1], so the list needs at least two points; with fewer,
        // the index throws and the success listener's catch takes it.
        map.animateCamera(CameraUpdateFactory.newCameraPosition
            (CameraPosition.Builder().target(LatLng(positions[1].latitude, positions[1].longitude)).zoom(14f).build()))
    }

    internal fun zoomToPath(map: GoogleMap, lat: String, lng : String)
    {
        val cameraPosition = CameraPosition.Builder().target(LatLng(lat.toDouble(), lng.toDouble())).zoom(12f).build()
        mMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    /**
     * Decodes the encoded-polyline format: each coordinate is a delta made of 5-bit chunks, each
     * chunk being its character code minus 63, and a chunk of 0x20 or more means another chunk
     * follows.
     */
    private fun decodePoly(encoded: String): List<LatLng> {
        val poly = ArrayList<LatLng>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0
        while (index < len) {
            var b : Int
            var shift = 0
            var result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            // The low bit holds the sign: result 4 gives 2, and result 3 gives (3 shr 1).inv() =
            // -2; the running sums lat and lng are in 1e-5 degrees.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat
            shift = 0
            result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng
            val p = LatLng(lat.toDouble() / 1E5, lng.toDouble() / 1E5)
            poly.add(p)
        }
        return poly
    }

    /**
     * Pairs with onPause, which unregisters both receivers, so broadcasts come in only while the
     * activity is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
                IntentFilter("com.example.transport.UPDATE"))
        connectivityReceiver?.let {
            registerReceiver(it, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
        }
    }

    /**
     * Set to false after the first fix has zoomed the camera, so later fixes do not move it again.
     */
    private var isFirst = true

    /**
     * The my-location layer needs location permission, so callers only reach this after a
     * permission check or grant; updates start only when the client is connected.
     */
    private fun enableMyLocation() {
        mMap?.isMyLocationEnabled = true
        if (mGoogleApiClient!!.isConnected) {
            startLocationUpdates()
        }
    }

    /**
     * Removes updates only while the client is connected; after disconnect() in onStop there is
     * nothing left to remove.
     */
    private fun stopLocationUpdates() {
        // Stopping location updates
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient!!.isConnected) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this)
            }
        }
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver)
        stopLocationUpdates()
        connectivityReceiver?.let {
            unregisterReceiver(it)
        }
        super.onPause()
    }

    /**
     * Does nothing but log while there is no fix; with a fix it moves the marker and saves the
     * position in the reusable MarkerOptions.
     */
    private fun updateUI() {
        Log.e("Update", "UI update initiated .............")
        if (null != mCurrentLocation) {
            assignLocationValues(mCurrentLocation)
            val lat = mCurrentLocation!!.latitude
            val lng = mCurrentLocation!!.longitude
            setDefaultMarkerOption(LatLng(lat, lng))
        } else {
            Log.e("Error", "location is null ...............")
        }
    }

    /**
     * Fetches all routes with their vehicles as one RouteData; the result fills the route spinner
     * and errors go to GsonRequestErrorPrinter.
     */
    private fun getRoutesAndVehicles() {
        val routeResponse = object:Response.Listener<RouteData>{
            override fun onResponse(response: RouteData?) {
                updateRouteAdapter(response)
            }
        }

        val errorResponse = Response.ErrorListener(GsonRequestErrorPrinter)

        val request = GsonRequest<RouteData>(Request.Method.GET,
            "https://portal.example/transport/transport_update_map_routes.php?route=1", RouteData::class.java, null, null,
                routeResponse, errorResponse)
        VolleySingleton.getInstance(this).addToRequestQueue(request)
    }

    /**
     * A null response makes the !! throw; the camera first animates to a fixed point at zoom 12.
     */
    private fun updateRouteAdapter(response: RouteData?)
    {
        mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(30.863877, 77.119626)
                , 12f))
        locationRoute.adapter = RouteAdapter(response!!.data.routeNames(), response)
    }

    /**
     * Two header entries, then the destination of each route whose main_route_id is "0". For
     * example, routes A(0), B(5), C(0) give ["Select route", "All route vehicles", "A", "C"].
     */
    private fun List<RouteData.Data>.routeNames() : MutableList<String> {
        val routesNew: MutableList<String> = ArrayList()
        routesNew.add("Select route")
        routesNew.add("All route vehicles")
        val filteredList = ArrayList<RouteData.Data>()
        forEach {
            if(it.main_route_id == "0")
            {
                filteredList.add(it)
            }
        }
        filteredList.forEach {
            routesNew.add(it.destination)
        }
        return routesNew
    }

    /**
     * Resets companion state that would otherwise carry over to the next TrackMap, and stops the
     * service started with preIntent if one was set.
     */
    override fun onDestroy() {
        trackList.clear()
        selectedVehicle = ""
        preIntent?.let {
            stopService(it)
        }
        super.onDestroy()
    }

    /**
     * Replaces the previous user path with a new 5 px green one, so at most one is shown.
     */
    private fun drawRouteOnMapForUser(map: GoogleMap, positions: List<LatLng>)
    {
        val options = PolylineOptions().width(5f).color(Color.parseColor("#22c684")).geodesic(true)
        options.addAll(positions)
        if(previousPolyUser != null)
        {
            previousPolyUser!!.remove()
        }
        previousPolyUser = map.addPolyline(options)
    }

    /**
     * Builds the view in code: an icon chosen by the stop tag, then a column with a call button,
     * the title and a snippet. A non-stop marker shows the selected route name, or nothing while a
     * route header is selected.
     */
    private fun prepareInfoWindow(marker: Marker?): View {
        val view = LinearLayout(this)
        val param = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,   // width
                ViewGroup.LayoutParams.WRAP_CONTENT    // height
        )
        view.orientation = LinearLayout.HORIZONTAL
        view.layoutParams = param

        val img= ImageView(this)
        img.setImageDrawable(resources.getDrawable(if(marker?.tag == "STOPPAGE_MARKER") R.drawable.big_stop else R.drawable.bus))

        view.addView(img)

        val secondView = LinearLayout(this)
        val param2 = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,   // width
                ViewGroup.LayoutParams.WRAP_CONTENT    // height
        )
        secondView.orientation = LinearLayout.VERTICAL
        secondView.layoutParams = param2

        val title = TextView(this)
        title.text = marker?.title
        title.typeface = Typeface.DEFAULT_BOLD

        val snippetText = TextView(this)
        snippetText.text = when{
            marker?.tag == "STOPPAGE_MARKER" -> "Bus Stoppage"
            locationRoute.selectedItem.toString() != "Select route" && locationRoute.selectedItem.toString() != "All route vehicles"  -> locationRoute.selectedItem.toString()
            else -> ""
        }

        val button = Button(this)
        button.text = "Call"
        button.setOnClickListener(object: View.OnClickListener{
            override fun onClick(clicked: View?) {
                toast("oh yes")
            }
        })

        secondView.addView(button)
        secondView.addView(title)
        secondView.addView(snippetText)
        view.addView(secondView)

        return view
    }

    /**
     * Flattens every route and its vehicles into allRoutes and allVehicles; a null routeData
     * leaves both empty.
     */
    internal fun showEverything(routeData: RouteData?) {
        allRoutes.clear()
        allVehicles.clear()
        if (routeData != null) {
            for (route in routeData.data) {
                allRoutes.add(route)
                allVehicles.addAll(route.vehicles)
            }
        }
        drawEverything(routeData?.source_position)
    }

    /**
     * For routes it only logs a directions URL for each one whose two position strings both hold
     * "lat&lon"; all drawing here is of vehicle markers.
     */
    private fun drawEverything(source_position: String?) {
        if (allRoutes.isNotEmpty() && source_position != null) {
            val colors = arrayOf("#aa0707", "#747474", "#06908e", "#907406", "#902d06", "#a903ab")
            for (route in allRoutes) {
                val destination = route.destination_position.split("&")
                val source = source_position.split("&")
                if (destination.size > 1 && source.size > 1) {
                    Log.e("TrackMap", Helper.getUrl(source[0], source[1], destination[0], destination[1]))
                }
            }
        }
        if (allVehicles.isNotEmpty()) {
            newVehicleList.clear()
            // clear() takes every marker and polyline off the map, including stops, paths and the
            // current-location marker, not just vehicle markers.
            mMap?.clear()
            for (vehicle in allVehicles) {
                val (_, name, lat, lon, phone) = vehicle
                // With vehicles present this needs the map to be ready, and latitude and longitude
                // must be numeric strings.
                val marker = mMap!!.addMarker(MarkerOptions().position(LatLng(lat.toDouble(), lon.toDouble())).title(name)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.bus)))
                // Snippet holds "name&phone"; the part after '&' is used for calling
                marker.snippet = "$name&$phone"
                newVehicleList.add(marker)
            }
        }
    }

    /**
     * Asks before calling; the call starts only if CALL_PHONE is granted, otherwise a toast points
     * the user to settings.
     */
    fun callNumber(number: String)
    {
        val builder = AlertDialog.Builder(this)

        val textView = TextView(this)
        textView.text = "Contact $number?"
        textView.textSize = 18f
        textView.setLineSpacing(0f, 1.2f)
        val pad = Helper.dpToPx(20, this)
        textView.setPadding(pad, pad, pad, pad)

        builder.setView(textView)

        builder.setPositiveButton("Call", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val callIntent = Intent(Intent.ACTION_CALL)
                callIntent.data = Uri.parse("tel:$number")
                if (hasCallingPermissions()) {
                    startActivity(callIntent)
                } else {
                    toast("Please provide calling permissions to app in settings.")
                }
            }
        }).setNeutralButton("Cancel", CallNumberDialogListener)

        //show dialog
        val mAlertDialog = builder.create()
        mAlertDialog.show()
    }

    /**
     * A suspended connection is ignored, so location updates resume only when the client calls
     * onConnected again.
     */
    override fun onConnectionSuspended(cause: Int) {
        //DO NOT handle
    }
}
