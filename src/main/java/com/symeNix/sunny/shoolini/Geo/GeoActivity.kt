/*
 * Lets a user geo-tag a tree for a guest by combining lists fetched by the "geo" task, a camera
 * photo and a fused-location fix shown on a map. Choosing an event type in onCheckedChanged loads
 * guests, trees and regions into three spinners, and each spinner listener turns a position into
 * an id. On API 21 and above, onResume starts a background HandlerThread and the camera2 preview,
 * and a tap in onClick runs lockFocus, the CaptureCallback state machine, captureStillPicture,
 * ImageSaver and unlockFocus; older devices use the legacy Camera with takePicture callbacks.
 * validateAndUpload checks selections, coordinates and photo before geoTag posts them to
 * "geo_send", and reset clears them. The state field, cameraOpenCloseLock and the companion's
 * geoMap are shared by all callbacks, and geoMap is shared by every instance of the activity.
 */
package com.symeNix.sunny.shoolini.Geo

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.SensorManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.location.Location
import android.media.AudioManager
import android.media.ExifInterface
import android.media.Image
import android.media.ImageReader
import android.media.MediaActionSound
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.LOLLIPOP
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.OrientationEventListener
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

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
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
import com.symeNix.sunny.shoolini.DataObject.Geo
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.Utils.AsyncGeneric
import com.symeNix.sunny.shoolini.Utils.AutoFitTextureView
import com.symeNix.sunny.shoolini.Utils.CompareSizesByArea
import com.symeNix.sunny.shoolini.Utils.Helper
import com.symeNix.sunny.shoolini.Utils.ShooliniTaskManager

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_geo.*

import org.jetbrains.anko.toast
import org.json.JSONObject

/**
 * Implements the map, radio group, Play services connection, location, info window and map click
 * callbacks itself, so each registration in onCreate and onMapReady passes this activity.
 */
class GeoActivity : AppCompatActivity(), OnMapReadyCallback,
    RadioGroup.OnCheckedChangeListener,
    GoogleApiClient.ConnectionCallbacks, LocationListener,
    GoogleMap.OnInfoWindowCloseListener, GoogleMap.OnMapClickListener {
    /**
     * Request code compared in onRequestPermissionsResult; a denial carrying this code finishes
     * the activity.
     */
    private val REQUEST_CAMERA_PERMISSION = 200
    /**
     * Current step of the still-capture sequence that CaptureCallback.process reads. It starts at
     * STATE_PREVIEW, so preview frames do nothing until lockFocus sets STATE_WAITING_LOCK.
     */
    private var state = STATE_PREVIEW
    /**
     * Set by setUpCameraOutputs to the first camera that is not front facing and has a stream
     * configuration map; startCamera dereferences it with !!, so that setup has to find a camera
     * first.
     */
    private var cameraId: String? = null
    internal lateinit var textureView: AutoFitTextureView
    /**
     * Built in cameraPreview from TEMPLATE_PREVIEW and reused by lockFocus, runPrecaptureSequence,
     * unlockFocus and updatePreview; a trigger one of them sets stays on the builder until another
     * call overwrites it.
     */
    private lateinit var captureRequestBuilder: CaptureRequest.Builder
    /**
     * Non-null from onOpened until closeCamera or onError; the state callbacks check it for null
     * to tell whether onOpened already released the open lock.
     */
    private var cameraDevice: CameraDevice? = null
    private var imgDimension: Size? = null
    /**
     * Created in onResume and quit in onPause; image-available callbacks, ImageSaver runs and
     * capture callbacks are delivered on this thread.
     */
    private var backgroundThread: HandlerThread? = null
    /**
     * Set to null by stopBackgroundThread, after which onImageAvailable no longer acquires images.
     */
    private var backgroundHandler: Handler? = null
    /**
     * JPEG reader sized to the camera's largest JPEG output and holding one image at a time;
     * closed and cleared in closeCamera.
     */
    private var imageReader: ImageReader? = null
    /**
     * Backing list for the guest spinner. Index 0 is the "Select Guest" placeholder, so spinner
     * position p maps to geoResponse.mGuests[p - 1].
     */
    private var guests: MutableList<String> = mutableListOf()
    /**
     * Backing list for the tree spinner; in both modes index 0 is the "Select Tree" placeholder
     * when the list is filled, hence the p2 - 1 indexing in the tree listener.
     */
    private var trees: MutableList<String> = mutableListOf()
    /**
     * Backing list for the region spinner; makeNew puts a placeholder first, while the tree
     * listener in the old mode fills it without one.
     */
    private var treesRegions: MutableList<String> = mutableListOf()
    /**
     * Read from SENSOR_ORIENTATION in setUpCameraOutputs, 0 when the camera does not report it;
     * areDimensionsSwapped compares it with the display rotation.
     */
    private var sensorOrientation: Int = 0
    /**
     * Caps on the preview size passed to chooseOptimalSize, applied after the display size is
     * read.
     */
    private val MAX_PREVIEW_WIDTH = 1920
    private val MAX_PREVIEW_HEIGHT = 1080
    /**
     * Blocking dialog shown while the "geo" or "geo_send" task runs and dismissed in its callback.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Region id sent by geoTag; set from the selected tree in the old mode or from the region
     * spinner in the new mode, null when nothing is selected.
     */
    private var geoTreeRegionId: String? = null
    /**
     * Tree id sent by geoTag; null while the tree spinner shows its placeholder.
     */
    private var geoTreeId: String? = null
    /**
     * Guest id sent by geoTag; the old-mode tree filter also compares trees against it.
     */
    private var geoGuestId: String? = null
    private var eventName: String? = null
    /**
     * Last Geo parsed in fetchGeoLists; set to null when parsing throws, which the spinner
     * listeners check before indexing into it.
     */
    private var geoResponse: Geo? = null
    private lateinit var mapFragment: SupportMapFragment
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Latest fix from onLocationChanged; pulseAccuracyCircle and the use_this_location handler
     * read it.
     */
    internal var mCurrentLocation: Location? = null
    private var mLocationRequest: LocationRequest? = null
    /**
     * Coordinate strings sent by geoTag. The old-mode tree listener copies them from the chosen
     * tree, reset clears them, and the new-mode validation requires both to be non-empty.
     */
    internal var latitude: String? = null
    internal var longitude: String? = null
    /**
     * Legacy-camera flag, set after startPreview and cleared whenever the camera is released.
     */
    private var isPreviewing: Boolean = false
    /**
     * Legacy camera opened by setUpCamera and released in onPause, releaseCamera or
     * onSurfaceTextureDestroyed.
     */
    private var mCamera: Camera? = null
    /**
     * Single marker reused for every fix; its title carries the accuracy and its info window is
     * reopened on map clicks and window closes.
     */
    private var marker: Marker? = null
    private var yourLocationMarker: MarkerOptions? = null
    /**
     * Legacy-path photo produced by rotateBitmap and encoded by getBase64String; reset recycles
     * it.
     */
    internal var bitmap: Bitmap? = null
    /**
     * Base64 JPEG sent by geoTag; null means no photo yet, which validateTree reports.
     */
    private var treeImage: String? = null
    /**
     * Raw degrees reported by the orientation listener, or -1 when the device is flat;
     * stillRotation maps it to a photo rotation.
     */
    private var deviceOrientation: Int = 0
    /**
     * Fixed at tap time in onClick and applied by getResizedBitmap when ImageSaver asks for
     * rotation, since the image arrives later on the background thread.
     */
    var snapRotation: Int = 0
    /**
     * Accuracy circle drawn by pulseAccuracyCircle; removed when the user accepts a location.
     */
    private var circle: Circle? = null
    /**
     * Infinite animator driving the circle; each new fix cancels the previous one first.
     */
    private var circleAnimator: ValueAnimator? = null
    private var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    /**
     * Empty string rather than null until a tree in the old mode provides an event id; reset
     * restores the empty string.
     */
    private var geoGuestEventId: String = ""
    /**
     * One permit. startCamera takes it before openCamera and the state callbacks release it;
     * closeCamera takes and returns it so it cannot close while an open is still pending.
     */
    private val cameraOpenCloseLock = Semaphore(1)
    /**
     * Makes ImageSaver keep only the first image after each tap; onClick clears it and a failed
     * save clears it again so the next image is tried.
     */
    private var has_pic: Boolean = false
    /**
     * Old-mode validation requires it; changing the event type and reset clear it.
     */
    private var isPhotoClicked: Boolean = false
    private lateinit var orientationEventListener: OrientationEventListener
    /**
     * Set while a legacy takePicture is in flight and cleared once getBase64String finishes or
     * fails.
     */
    internal var isClickingPic = false
    /**
     * Chosen in setUpCameraOutputs; configureTransform and cameraPreview read it, and reading it
     * before it is set throws.
     */
    private lateinit var previewSize: Size

    /**
     * Built once in onConfigured with continuous autofocus and no trigger; unlockFocus restarts
     * the repeating preview with it.
     */
    private lateinit var previewRequest: CaptureRequest

    /**
     * Any tap on the map reopens the location marker's info window, keeping the accuracy text on
     * screen.
     */
    override fun onMapClick(p0: LatLng?) {
        Log.e(javaClass.simpleName, "info map closed")
        marker?.showInfoWindow()
    }

    /**
     * Reopens both the remembered location marker's window and the window that was just closed.
     */
    override fun onInfoWindowClose(p0: Marker?) {
        Log.e(javaClass.simpleName, "info window closed")
        marker?.showInfoWindow()
        p0!!.showInfoWindow()
    }

    /**
     * Runs after connect in onStart or showGpsPanel. It checks the device location settings
     * against mLocationRequest, which onCreate must already have built, and only on SUCCESS with
     * both location permissions enables the my-location layer and starts updates to
     * onLocationChanged.
     */
    override fun onConnected(bundle: Bundle?) {
        Log.e(javaClass.simpleName, "Connection method has been called first")
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(mLocationRequest!!)
        val result = LocationServices.SettingsApi
            .checkLocationSettings(mGoogleApiClient, builder.build())
        result.setResultCallback({ result1 ->
            val status = result1.status
            when (status.statusCode) {
                LocationSettingsStatusCodes.SUCCESS -> {
                    Log.e(
                        javaClass.simpleName,
                        "Connection method has been called"
                    )
                    // Both fine and coarse permission are required here, unlike the
                    // use_this_location handler, which accepts either one.
                    if (hasFinePermission() && hasCoarsePermission()) {
                        if (null != geoMap) {
                            geoMap!!.isMyLocationEnabled = true
                        }
                        // The settings result arrives asynchronously, so the client may already be
                        // disconnected, for example after onStop.
                        if ((mGoogleApiClient!!.isConnected)) {
                            LocationServices.FusedLocationApi.requestLocationUpdates(
                                mGoogleApiClient,
                                mLocationRequest,
                                this
                            )
                        }
                    }
                }
                // Neither this status nor any other non-success status opens a resolution dialog;
                // they are only logged.
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Log.e(
                    javaClass.simpleName,
                    "Connection method has been called setting"
                )
                else -> Log.e(
                    javaClass.simpleName,
                    "Connection method has been called setting " + status.statusCode
                )
            }
        })
    }

    override fun onConnectionSuspended(p0: Int) {
    }

    /**
     * Each fix recentres the map at zoom 16, updates the coordinate text and button label,
     * restarts the accuracy pulse, and creates or moves the single marker.
     */
    override fun onLocationChanged(location: Location?) {
        mCurrentLocation = location
        if (null != mCurrentLocation && geoMap != null) {
            val cameraPosition = CameraPosition.Builder()
                .target(
                    LatLng(
                        mCurrentLocation!!.latitude,
                        mCurrentLocation!!.longitude
                    )
                )
                .zoom(16f)
                .build()
            geoMap!!.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    cameraPosition
                )
            );
            searching_txt.text =
                "Current coordinates ${mCurrentLocation!!.latitude} and ${mCurrentLocation!!.longitude}"
            use_this_location.text = "Use This Location"
            pulseAccuracyCircle(LatLng(mCurrentLocation!!.latitude, mCurrentLocation!!.longitude))
            // The first fix creates the marker with a transparent dot icon so only its info window
            // is visible; later fixes move it and rewrite its title.
            if (marker == null) {
                if (geoMap != null) {

                    marker = geoMap!!.addMarker(
                        MarkerOptions()
                            .position(LatLng(mCurrentLocation!!.latitude, mCurrentLocation!!.longitude))
                            .icon(
                                BitmapDescriptorFactory.fromResource(R.drawable.trans_dot)
                            )
                            .title("Accurate up to ${mCurrentLocation?.accuracy?.toInt() ?: null} meter")
                            .visible(true)

                    )

                }
            } else {
                marker!!.position = LatLng(mCurrentLocation!!.latitude, mCurrentLocation!!.longitude)
                marker!!.title = "Accurate up to ${mCurrentLocation?.accuracy?.toInt() ?: null} meter"
            }
            marker?.showInfoWindow()

        }
    }

    /**
     * Members here are static, so geoMap set by one activity instance stays visible to any later
     * one.
     */
    companion object {
        @JvmStatic
        private fun chooseOptimalSize(choices: Array<Size>, textureViewWidth: Int, textureViewHeight: Int, maxWidth: Int, maxHeight: Int, aspectRatio: Size): Size {
            val bigEnough = ArrayList<Size>()
            val notBigEnough = ArrayList<Size>()
            val w = aspectRatio.width
            val h = aspectRatio.height
            for (option in choices) {
                // The aspect check uses integer arithmetic and must match exactly: for aspect 4:3,
                // 1920x1080 gives 1920 * 3 / 4 = 1440, not 1080, and is skipped.
                if (option.width <= maxWidth && option.height <= maxHeight && option.height == option.width * h / w) {
                    if (option.width >= textureViewWidth && option.height >= textureViewHeight) {
                        bigEnough.add(option)
                    } else {
                        notBigEnough.add(option)
                    }
                }
            }
            if (bigEnough.size > 0) {
                return Collections.min(bigEnough, CompareSizesByArea())
            } else if (notBigEnough.size > 0) {
                return Collections.max(notBigEnough, CompareSizesByArea())
            } else {
                Log.e("Size", "Couldn't find any suitable preview size");
                // Fallback is simply the last size in the order the camera listed them, with no
                // aspect or bound check.
                return choices[choices.size - 1]
            }
        }

        /**
         * Display rotation to degrees: ROTATION_0 maps to 90, ROTATION_90 to 0, ROTATION_180 to
         * 270 and ROTATION_270 to 180.
         */
        private val ORIENTATIONS = SparseIntArray()
        private var geoMap: GoogleMap? = null
        /**
         * Values of the state field, walked in order WAITING_LOCK, then optionally
         * WAITING_PRECAPTURE and WAITING_NON_PRECAPTURE, then PICTURE_TAKEN, and back to PREVIEW
         * in unlockFocus.
         */
        private val STATE_PREVIEW = 0
        private var STATE_WAITING_LOCK = 1
        private var STATE_WAITING_PRECAPTURE = 2
        private var STATE_WAITING_NON_PRECAPTURE = 3
        private var STATE_PICTURE_TAKEN = 4

        init {
            ORIENTATIONS.append(Surface.ROTATION_0, 90)
            ORIENTATIONS.append(Surface.ROTATION_90, 0)
            ORIENTATIONS.append(Surface.ROTATION_180, 270)
            ORIENTATIONS.append(Surface.ROTATION_270, 180)
        }
    }

    /**
     * Wires the spinner, button and radio listeners, builds the Play services client and location
     * request, asks for the map asynchronously and sets the bottom sheet's peek height to 60 dp.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_geo)
        // Keeps deviceOrientation current for onClick. The listener is re-enabled in onResume and
        // disabled in onPause and onDestroy.
        orientationEventListener = object : OrientationEventListener(this@GeoActivity,
            SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(orientation: Int) {
                deviceOrientation = orientation

            }
        }
        // The listener is turned on only when the device has a sensor able to report orientation;
        // otherwise deviceOrientation stays 0 and stillRotation yields 90.
        if (orientationEventListener.canDetectOrientation()) {
            Log.e(" the orientation change", "can detect orientation")
            orientationEventListener.enable()
        } else {
            Log.e(" the orientation change", "can not jhghhghg detect orientation")
            orientationEventListener.disable()
        }
        // Any change of event type runs onCheckedChanged, which reloads all three lists.
        event_type.setOnCheckedChangeListener(this)
        textureView = findViewById(R.id.tree_image_transparent)
        // In the old mode, picking a guest rebuilds the tree list from that guest's trees only,
        // empties the region list and remembers the guest id. Position p maps to mGuests[p - 1]
        // because of the placeholder.
        select_guest.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                if (old.isChecked && geoResponse != null && parent?.selectedItem != "Select Guest") {
                    trees.clear()
                    treesRegions.clear()
                    update_coordinates.text = "Tag Tree"
                    trees.add("Select Tree")
                    val guestTrees =
                        geoResponse!!.mTrees.filter { it.mGeoGuestId == geoResponse!!.mGuests[p2 - 1].mId }
                    // Tree labels combine tree name and event name, e.g. "Oak ( Launch )", so
                    // different events can be told apart.
                    guestTrees.forEach { trees.add("${it.mName} ( ${it.mEventName} )") }
                    setTreeAdapter(trees)
                    // Regions stay empty until a tree is chosen, which keeps
                    // validateSelectTreeRegion failing in between.
                    setTreeRegionAdapter(treesRegions)
                    geoGuestId = geoResponse!!.mGuests[p2 - 1].mId
                } else if (parent?.selectedItem != "Select Guest") {
                    // After a failed fetch the spinner keeps the earlier items, but geoResponse is null.
                    geoGuestId = geoResponse?.mGuests?.get(p2 - 1)?.mId

                } else if (old.isChecked) {
                    // Returning to the placeholder in the old mode clears the guest and both
                    // dependent lists, and hides the coordinate text.
                    geoGuestId = null
                    trees.clear()
                    treesRegions.clear()
                    setTreeAdapter(trees)
                    setTreeRegionAdapter(treesRegions)
                    update_coordinates.text = ""
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

        }
        // In the old mode, position p2 - 1 indexes the same guest-filtered tree list that built
        // the spinner, so positions line up as long as geoGuestId still names that guest.
        select_tree.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {

                if (old.isChecked && geoResponse != null && parent?.selectedItem != "Select Tree") {
                    val tree = geoResponse!!.mTrees.filter { it.mGeoGuestId == geoGuestId }[p2 - 1]
                    treesRegions.clear()
                    val treeRegion =
                        geoResponse!!.mTreeRegions.filter { it.mId == tree.mRegionId }
                    treeRegion.forEach { treesRegions.add(it.mName) }
                    geoResponse!!.mTreeRegions.forEach { treesRegions.add(it.mName) }
                    setTreeRegionAdapter(treesRegions)
                    // Region and event ids come from the tree record in this mode, not from the
                    // region spinner.
                    geoTreeRegionId = tree.mRegionId
                    geoGuestEventId = tree.mEventId
                    // A tree with no stored latitude has never been tagged; otherwise its stored
                    // pair is shown, e.g. "30.9 & 77.1".
                    if (tree.mLatitude == null) {
                        update_coordinates.text = "Not Tagged yet!"
                    } else {
                        update_coordinates.text =
                            "${tree.mLatitude} & ${tree.mLongitude}"
                    }
                    // Copying the stored coordinates means geoTag resends them unless something
                    // else replaces latitude and longitude before submit.
                    latitude = tree.mLatitude
                    longitude = tree.mLongitude
                    update_coordinates.visibility = View.VISIBLE
                    select_tree_region.visibility = View.VISIBLE
                    geoTreeId = tree.mId
                } else if (parent?.selectedItem != "Select Tree") {
                    // Outside the old mode, p2 - 1 indexes the full mTrees list, matching makeNew,
                    // which lists every tree in the same order.
                    geoTreeId = geoResponse?.mTrees?.get(p2 - 1)?.mId
                } else {
                    geoTreeId = null
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }
        select_tree_region.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                // The region id is only taken from this spinner in the new mode with a real
                // selection; in the old mode the tree listener sets it instead.
                if (!old.isChecked || geoResponse == null || parent?.selectedItem == "Select Tree Region") {
                    if (neww.isChecked && geoResponse != null && parent?.selectedItem != "Select Tree Region") {

                        geoTreeRegionId = geoResponse!!.mTreeRegions[p2 - 1].mId
                    }
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }

        }
        // Needs a real tree selection and both location permissions before calling
        // Helper.enableLocationDialog; a RESULT_OK with Helper.REQUEST_LOCATION in
        // onActivityResult then opens the GPS panel.
        update_coordinates.setOnClickListener {
            if ((select_tree.selectedItem != null) && (select_tree.selectedItem != "Select Tree")) {
                if (hasCoarsePermission() && hasFinePermission()) {
                    Helper.enableLocationDialog(this@GeoActivity)
                } else {
                    Toast.makeText(
                        this@GeoActivity,
                        "Please enable location permissions for Arbora in setting!", Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                toast("Please select a tree to tag")
            }
        }
        // Delegates to UseLocationClickListener first. Then, only when a fix exists, it stops the
        // pulse and drops a flat marker at the fix with a random rotation.
        use_this_location.setOnClickListener {
            UseLocationClickListener(this@GeoActivity).onClick(it)
            if (mCurrentLocation == null) return@setOnClickListener
            circle?.remove()
            circleAnimator?.cancel()
            yourLocationMarker = MarkerOptions().position(
                LatLng(
                    mCurrentLocation!!.latitude,
                    mCurrentLocation!!.longitude
                )
            )
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.a3_use_this_location))
                .rotation((0..360).random().toFloat())
                .flat(true)
                .title("Your location")

            // The marker is added when either location permission is granted; the toast appears
            // only when both are missing.
            if (ActivityCompat.checkSelfPermission(
                    this@GeoActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    this@GeoActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                toast("Enable permission for arbora in settings")
            } else {
                geoMap?.addMarker(yourLocationMarker)
                circle?.remove()
                circleAnimator?.cancel()
            }
        }
        submit.setOnClickListener { validateAndUpload() }


        // Only one client is built per activity instance; onStart connects it and onStop
        // disconnects it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build()

        }
        // Built before onStart connects, because onConnected dereferences it with !!.
        mLocationRequest = createLocationRequest()
        // The map arrives later in onMapReady; until then geoMap can be null or belong to an
        // earlier instance.
        mapFragment = supportFragmentManager.findFragmentById(R.id.geo_map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        bottomSheetBehavior = BottomSheetBehavior.from<RelativeLayout>(bottom_sheet)
        Log.e("EVent height", select_event_type_view.height.toString())
        // Collapsed height of 60 dp until an event type is chosen, when onCheckedChanged raises it
        // to 100 dp.
        bottomSheetBehavior?.peekHeight = Helper.dpToPx(60, this@GeoActivity)
    }

    /**
     * Shutter handler. An event type must be chosen first. On API 21 and above it clears has_pic
     * so ImageSaver accepts the next image, freezes the rotation and starts the focus lock; older
     * devices call takePicture on the legacy camera.
     */
    fun onClick(view: View) {
        if ((!neww.isChecked && !old.isChecked)) {
            toast("Please select event type first!")
        } else {
            if (SDK_INT >= LOLLIPOP) {
                has_pic = false
                // Rotation is frozen now because the JPEG is decoded later on the background
                // thread, after the user may have turned the device.
                snapRotation = stillRotation(deviceOrientation)
                Log.e("the snap ori is O", deviceOrientation.toString())
                lockFocus()
            } else {
                try {
                    if (null != mCamera) {
                        isClickingPic = true
                        // The raw callback does nothing; the JPEG callback decodes, rotates and
                        // encodes the photo.
                        mCamera!!.takePicture(shutterCallback, pictureCallBackRaw, pictureCallBackJpg)
                    }
                } catch (e: Exception) {
                    Log.e("Error is here", "no")
                    e.printStackTrace()
                }
            }
        }
    }

    private fun floatBro() {
        val imageView = ImageView(this)
        val params = ViewGroup.LayoutParams(50, 50)
        imageView.layoutParams = params
        imageView.setImageResource(R.drawable.ic_image_box)

    }

    /**
     * Checks run in order and the first failure shows its single toast. The new mode needs event
     * name, guest, tree, region, both coordinates and a Base64 image; the old mode needs guest,
     * tree, region and isPhotoClicked.
     */
    private fun validateAndUpload() {
        if (neww.isChecked) {
            if (validateSelectEvent()) {
                toast("Please enter event name!")
            } else if (validateSelectGuest()) {
                toast("Please select guest!")
            } else if (validateSelectTree()) {
                toast("Please select tree")
            } else if (validateSelectTreeRegion()) {
                toast(" Please select tree region!")
            } else if ((latitude == null || latitude!!.isEmpty()) || (longitude == null || longitude!!.isEmpty())) {
                toast("Please tag tree location")
            } else if (validateTree()) {
                toast("please take a snap of tree")
            } else {
                geoTag()
            }
        } else if (old.isChecked) {
            if (validateSelectGuest()) {
                toast("Please select guest!")
            } else if (validateSelectTree()) {
                toast("Please select tree!")
            } else if (validateSelectTreeRegion()) {
                toast(" Please select tree region!")
            } else if (!isPhotoClicked) {
                toast("You haven't taken trees photo? can't proceed without photo?")
            } else {
                geoTag()
            }
        } else {
            toast("Please Select Event type")
        }
    }

    /**
     * Each validate method returns true when the field is missing, so true means show the error.
     */
    private fun validateSelectEvent(): Boolean {
        return select_event.text.toString().trim().isEmpty()
    }

    private fun validateSelectGuest(): Boolean {
        // Missing means no selection at all or the placeholder text still selected.
        return !((select_guest.selectedItem != null) && (select_guest.selectedItem != "Select Guest"))
    }

    private fun validateSelectTree(): Boolean {
        return !((select_tree.selectedItem != null) && (select_tree.selectedItem != "Select Tree"))
    }

    private fun validateSelectTreeRegion(): Boolean {
        return !((select_tree_region.selectedItem != null) && (select_tree_region.selectedItem != "Select Tree Region"))

    }

    /**
     * Only the new-mode validation uses this check; the old mode relies on isPhotoClicked.
     */
    private fun validateTree(): Boolean {
        return treeImage == null
    }

    /**
     * Asks for high-accuracy fixes every 1000 ms, and no faster than every 1000 ms.
     */
    private fun createLocationRequest(): LocationRequest {

        val request = LocationRequest()
        request.interval = 1000
        request.fastestInterval = 1000
        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        return request
    }

    /**
     * Connecting leads to onConnected, which starts location updates once settings and permissions
     * allow.
     */
    override fun onStart() {
        mGoogleApiClient!!.connect()
        Log.e("GEO", "onStart fired ..............")
        super.onStart()
    }


    /**
     * Shows a blocking dialog and asks the "geo" task for lists, "1" in the new mode and "0"
     * otherwise. The JSON reply is parsed with Gson into Geo and stored in geoResponse; a null
     * reply only dismisses the dialog, and a parse failure shows a toast and clears geoResponse.
     */
    private fun fetchGeoLists() {
        progressDialog = ProgressDialog.show(
            this,
            resources.getString(R.string.title_string),
            resources.getString(R.string.loading_string)
        )
        // The flag is captured now, so the callback fills the spinners for the mode that was
        // active when the request started even if the radio changes meanwhile.
        val request = if (neww.isChecked) {
            "1"
        } else {
            "0"
        }
        ShooliniTaskManager<String>("geo", object : AsyncGeneric {
            override fun <T> onTaskCompleted(response: T) {
                try {
                    progressDialog?.dismiss()
                    if (response != null) {
                        val geo = Gson().fromJson(response.toString(), Geo::class.java)
                        Log.e("The paytm", response.toString())
                        geoResponse = geo
                        if (request == "1") {
                            makeNew(geo)
                        } else {
                            makeOld(geo)
                        }
                    }
                } catch (e: Exception) {
                    progressDialog?.dismiss()
                    toast(resources.getString(R.string.problem))
                    geoResponse = null
                    e.printStackTrace()
                }
            }
        }).execute(
            request
        )
    }

    /**
     * Old mode: only the guest list gets entries; the tree and region spinners are bound to empty
     * lists until a guest is picked.
     */
    private fun makeOld(response: Geo) {
        guests.clear()
        trees.clear()
        treesRegions.clear()
        guests.add("Select Guest")
        response.mGuests.forEach {
            guests.add(it.mName)
        }
        setGuestAdapter(guests)
        setTreeAdapter(trees)
        setTreeRegionAdapter(treesRegions)


    }

    /**
     * New mode: every guest, tree and region follows a placeholder, so spinner position n maps to
     * index n - 1 of the matching geoResponse list.
     */
    private fun makeNew(response: Geo) {
        guests.clear()
        trees.clear()
        treesRegions.clear()
        guests.add("Select Guest")
        trees.add("Select Tree")
        treesRegions.add("Select Tree Region")
        response.mGuests.forEach {
            guests.add(it.mName)
        }
        response.mTrees.forEach {
            trees.add(it.mName)
        }
        response.mTreeRegions.forEach {
            treesRegions.add(it.mName)
        }
        setGuestAdapter(guests)
        setTreeAdapter(trees)
        setTreeRegionAdapter(treesRegions)
    }

    /**
     * A new adapter is bound on each call over the same list object, so later clear or add calls
     * on that list change what the adapter holds.
     */
    private fun setGuestAdapter(guests: MutableList<String>) {
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, guests)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        select_guest.adapter = adapter
    }

    private fun setTreeAdapter(trees: MutableList<String>) {
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, trees)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        select_tree.adapter = adapter
    }

    private fun setTreeRegionAdapter(treesRegion: MutableList<String>) {
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, treesRegion)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        select_tree_region.adapter = adapter
    }


    /**
     * Any change of event type clears the photo flag and reloads the lists. The first change also
     * hides the chooser, shows the camera container and expands the bottom sheet at 100 dp peek
     * height.
     */
    override fun onCheckedChanged(p0: RadioGroup?, p1: Int) {
        isPhotoClicked = false
        fetchGeoLists()
        // After the first change the chooser is GONE, so this block does not run again in this
        // activity.
        if (select_event_type_view.visibility == View.VISIBLE) {
            select_event_type_view.visibility = View.GONE
            texture_container.visibility = View.VISIBLE
            bottomSheetBehavior?.peekHeight = Helper.dpToPx(100, this@GeoActivity)
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }

        // New mode shows the event-name field and a primary-tinted "Geo Tag Tree" button and drops
        // any earlier photo; the old mode hides the field, button and region spinner and restores
        // the outlined button style.
        if (neww.isChecked) {
            select_event.visibility = View.VISIBLE
            update_coordinates.text = "Geo Tag Tree"
            update_coordinates.visibility = View.VISIBLE
            select_tree_region.visibility = View.VISIBLE
            photo_clicked.visibility = View.GONE
            treeImage = null
            update_coordinates.background
                .setColorFilter(
                    resources.getColor(R.color.colorPrimary),
                    PorterDuff.Mode.SRC_ATOP
                )
            update_coordinates.setTextColor(Color.WHITE)

        } else {
            select_event.visibility = View.GONE
            update_coordinates.setBackgroundDrawable(resources.getDrawable(R.drawable.geo_eclipse_drawable));
            update_coordinates.setTextColor(resources.getColor(R.color.colorPrimary))
            update_coordinates.visibility = View.GONE
            select_tree_region.visibility = View.GONE
            photo_clicked.visibility = View.GONE
        }

    }


    /**
     * Stores the map in the companion, styles it and registers this activity for info window
     * closes and map clicks.
     */
    override fun onMapReady(map: GoogleMap?) {
        geoMap = map
        initMap()
        geoMap!!.setOnInfoWindowCloseListener(this)
        geoMap!!.setOnMapClickListener(this)
    }


    /**
     * Turns on buildings, selects the normal map type, disables rotation gestures and applies the
     * R.raw.silver style; a bad or missing style is only logged. showGpsPanel calls it again.
     */
    private fun initMap() {
        if (geoMap != null) {
            geoMap!!.isBuildingsEnabled = true
            geoMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
            geoMap!!.uiSettings.isRotateGesturesEnabled = false
            try {
                val success = geoMap!!.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(this, R.raw.silver)
                )

                if (!success) {
                    Log.e("Geo", "Style parsing failed.")
                }
            } catch (e: Resources.NotFoundException) {
                Log.e("Geo", "Can't find style. Error: ", e)
            }

        }

    }

    /**
     * Cancels any running pulse, moves an existing circle to the new fix and starts an endless
     * animation. Each frame sets the radius and fades the fill, or creates the circle on the first
     * frame if none exists.
     */
    private fun pulseAccuracyCircle(latLng: LatLng) {
        circleAnimator?.cancel()
        circle?.center = latLng
        circleAnimator =
            createAnimator(mCurrentLocation!!.accuracy, 1500, ValueAnimator.AnimatorUpdateListener {
                if (circle != null) {
                    circle?.radius = java.lang.Double.parseDouble(it.animatedValue.toString())
                    // Fill alpha falls with the animation: 0x88 is 136, so halfway through the
                    // cycle the alpha is round(136 * 0.5) = 68.
                    circle?.fillColor =
                        setColor(Color.parseColor("#88000000"), 1 - it.animatedFraction)
                } else {
                    circle = geoMap!!.addCircle(
                        CircleOptions()
                            .center(latLng)
                            .fillColor(
                                Color.parseColor(
                                    "#88000000"
                                )
                            )
                            .strokeColor(
                                Color.RED
                            )
                            .radius(java.lang.Double.parseDouble(it.animatedValue.toString()))
                            .strokeWidth(1f)
                    )
                }


            })

    }

    /**
     * Multiplies radius by a factor that grows with how far the camera is zoomed out from the
     * map's maximum. Example: maximum 21 and zoom 16 give 5, which falls in the under-5.5 band, so
     * the result is radius * 5 * 1.5 = 7.5 * radius.
     */
    private fun controlCircle(radius: Float): Float {
        val maxZoom = geoMap!!.maxZoomLevel
        val currentZoom = maxZoom - geoMap!!.cameraPosition.zoom
        return when {
            currentZoom < 3 -> radius
            currentZoom.toDouble() < 3.7 -> radius * currentZoom / 2
            currentZoom.toDouble() < 4.5 -> radius * currentZoom
            currentZoom < 5.5 -> radius * currentZoom * 1.5f
            currentZoom < 7 -> radius * currentZoom * 2
            currentZoom.toDouble() < 7.8 -> radius * currentZoom * 3.5f
            currentZoom.toDouble() < 8.5 -> radius * currentZoom * 5
            currentZoom < 10 -> radius * currentZoom * 10
            currentZoom < 12 -> radius * currentZoom * 18
            currentZoom < 13 -> radius * currentZoom * 28
            currentZoom < 16 -> radius * currentZoom * 40
            currentZoom < 18 -> radius * currentZoom * 60
            else -> radius * currentZoom * 80
        }
    }


    /**
     * Keeps the red, green and blue parts and scales only the alpha, rounded; a factor of 1 keeps
     * the colour and 0 makes it fully transparent.
     */
    private fun setColor(color: Int, factor: Float): Int {
        return Color.argb(
            Math.round(Color.alpha(color) * factor),
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
    }

    /**
     * Starts at once and repeats forever. Callers must cancel it, as pulseAccuracyCircle and the
     * use_this_location handler do.
     */
    private fun createAnimator(
        radius: Float,
        duration: Long,
        updateListener: ValueAnimator.AnimatorUpdateListener
    ): ValueAnimator {
        // Values run from 0 up to radius, so each cycle the circle grows out from the fix.
        val animator = ValueAnimator.ofFloat(0f, radius)
        animator.duration = duration
        animator.addUpdateListener(updateListener)
        animator.repeatCount = ValueAnimator.INFINITE
        animator.repeatMode = ValueAnimator.RESTART
        animator.start()
        return animator
    }

    /**
     * On API 21 and above it picks the camera and sizes, sets the view transform, takes the open
     * lock for at most 2.5 seconds and opens the camera on the background handler; a lock timeout
     * or open failure is only logged. Older devices use setUpCamera.
     */
    private fun startCamera(width: Int, height: Int) {
        if (SDK_INT >= LOLLIPOP) {
            val stateCallback: CameraDevice.StateCallback = object : CameraDevice.StateCallback() {
                override fun onOpened(p0: CameraDevice) {
                    // The lock is released before the preview starts, so a closeCamera waiting on
                    // it can proceed once the device exists.
                    cameraOpenCloseLock.release()
                    cameraDevice = p0
                    cameraPreview()
                }

                // An open that ends here instead of in onOpened (cameraDevice still null) holds the lock.
                override fun onDisconnected(p0: CameraDevice) {
                    if (cameraDevice == null) cameraOpenCloseLock.release()
                    if (SDK_INT >= LOLLIPOP) {
                        p0.close()
                    }
                }

                // On error the device is closed and cleared, so onResume will try to open it
                // again.
                override fun onError(p0: CameraDevice, p1: Int) {
                    if (cameraDevice == null) cameraOpenCloseLock.release()
                    p0.close()
                    cameraDevice = null
                }

            }
            // Order matters: setUpCameraOutputs sets previewSize and cameraId, which
            // configureTransform and openCamera read next.
            setUpCameraOutputs(width, height)
            configureTransform(width, height)
            val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            try {
                if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    throw RuntimeException("Time out waiting to lock camera opening.")
                }
                try {
                    manager.openCamera(cameraId!!, stateCallback, backgroundHandler)
                } catch (e: Exception) {
                    // An open that throws never reaches onOpened, which releases the lock.
                    cameraOpenCloseLock.release()
                    throw e
                }
            } catch (e: Exception) {
                Log.e("Open", e.toString())
            }
        } else {
            setUpCamera()
        }
    }


    /**
     * Maps the preview buffer onto the view for the current display rotation. Example: view
     * 1920x1080 at ROTATION_90 with preview 1280x960: the buffer rect is 960x1280, scale =
     * max(1080 / 960, 1920 / 1280) = 1.5, and the rotation is 90 * (1 - 2) = -90 degrees.
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        val rotation = windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        // Width and height are swapped because the buffer is laid out in the sensor's orientation
        // rather than the display's.
        val bufferRect =
            RectF(0f, 0f, previewSize.height.toFloat(), previewSize.width.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            val scale = Math.max(
                viewHeight.toFloat() / previewSize.height,
                viewWidth.toFloat() / previewSize.width
            )
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            matrix.postScale(scale, scale, centerX, centerY)
            // ROTATION_90 and ROTATION_270 have the values 1 and 3, giving -90 and +90 degrees.
            matrix.postRotate((90 * (rotation - 2)).toFloat(), centerX, centerY)
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180f, centerX, centerY)
        }
        textureView.setTransform(matrix)
    }

    /**
     * Walks the camera list, skips front-facing cameras and those without a configuration map, and
     * sets up the first match: a JPEG reader at the largest size and a preview size with the same
     * aspect ratio, bounded by the display and the 1920x1080 caps. Exceptions are logged and may
     * leave the fields unset.
     */
    private fun setUpCameraOutputs(width: Int, height: Int) {
        if (SDK_INT >= LOLLIPOP) {
            val onImageAvailableListener = object : ImageReader.OnImageAvailableListener {
                override fun onImageAvailable(p0: ImageReader?) {
                    // Images arriving after stopBackgroundThread has cleared the handler are not
                    // acquired.
                    if (backgroundHandler != null) {
                        val image = p0!!.acquireNextImage()
                        // Decoding is posted to the background handler, and ImageSaver closes the
                        // image when done.
                        backgroundHandler!!.post(ImageSaver(image))
                    }
                }

            }
            val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            try {
                for (cameraId in manager.cameraIdList) {
                    val characteristics = manager.getCameraCharacteristics(cameraId)
                    val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                    if (null != facing && facing == CameraCharacteristics.LENS_FACING_FRONT) { //If we are using back camera
                        continue
                    }
                    val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: continue

                    val largest = Collections.max(
                        Arrays.asList(*map.getOutputSizes(ImageFormat.JPEG)),
                        CompareSizesByArea()
                    )
                    // With a capacity of one, the reader cannot deliver another image until
                    // ImageSaver has closed the current one.
                    imageReader = ImageReader.newInstance(largest.width, largest.height, ImageFormat.JPEG, 1)
                    imageReader!!.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler)
                    val displayRotation = windowManager.defaultDisplay.rotation
                    sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
                    val swappedDimensions: Boolean = areDimensionsSwapped(displayRotation)
                    val displaySize = Point()
                    windowManager.defaultDisplay.getSize(displaySize)
                    // Swaps so the view size is compared in sensor terms; a portrait view of
                    // 1080x1920 over a sensor at 90 degrees becomes 1920x1080.
                    val rotatedPreviewWidth = if (swappedDimensions) height else width
                    val rotatedPreviewHeight = if (swappedDimensions) width else height
                    var maxPreviewWidth = if (swappedDimensions) displaySize.y else displaySize.x
                    var maxPreviewHeight = if (swappedDimensions) displaySize.x else displaySize.y
                    // Clamps both bounds; a 2560x1440 display is limited to 1920x1080.
                    if (maxPreviewWidth > MAX_PREVIEW_WIDTH) maxPreviewWidth = MAX_PREVIEW_WIDTH
                    if (maxPreviewHeight > MAX_PREVIEW_HEIGHT) maxPreviewHeight = MAX_PREVIEW_HEIGHT
                    val previewSizes =
                        map.getOutputSizes(SurfaceTexture::class.java)
                    previewSize = chooseOptimalSize(previewSizes,rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight,largest)
                    val orientation = resources.configuration.orientation
                    // Only landscape sets the view's aspect ratio here; in portrait the view keeps
                    // its layout size.
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        textureView.setAspectRatio(
                            previewSize.width,
                            previewSize.height
                        )
                    }
                    // The chosen id is stored before returning, so startCamera opens the same
                    // camera whose sizes were computed.
                    this.cameraId = cameraId
                    return
                }
            } catch (e: Exception) {
                Log.e("common", e.toString())
            }

        }
    }

    /**
     * True when display and sensor differ by a quarter turn: rotation 0 or 180 with a sensor at 90
     * or 270, or rotation 90 or 270 with a sensor at 0 or 180. Any other rotation value is logged
     * and gives false.
     */
    private fun areDimensionsSwapped(displayRotation: Int): Boolean {
        when (displayRotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> if (sensorOrientation == 90 || sensorOrientation == 270) {
                return true
            }
            Surface.ROTATION_90, Surface.ROTATION_270 -> if (sensorOrientation == 0 || sensorOrientation == 180) {
                return true
            }
            else -> Log.e("Dimension", "Display rotation is invalid: $displayRotation")
        }
        return false

    }

    /**
     * Runs on the background thread. It decodes only the first JPEG after a tap, scales its longer
     * side to 720 with snapRotation applied, re-encodes at quality 100, shows it on the UI thread
     * and stores the Base64 text. The finally block closes the image so the one-image reader can
     * take the next one.
     */
    inner class ImageSaver(private val image: Image) : Runnable {
        val activity = this@GeoActivity
        override fun run() {

            try {
                // Later images for the same tap skip decoding but are still closed in finally.
                if (!has_pic) {
                    has_pic = true
                    Log.e("HOW MANY TIME", "HOW MANY TIME")
                    val buffer = image.planes[0].buffer
                    val bytes = ByteArray(buffer.remaining())
                    buffer.get(bytes)
                    val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    // The scaled bitmap replaces the decoded one, which getResizedBitmap recycles.
                    val bitmap = scaleDownBitmap(decoded, 720, 720, true)
                    val bos = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                    val picture = bos.toByteArray()
                    // Views are touched only on the UI thread; treeImage and isPhotoClicked below
                    // are written on the background thread.
                    runOnUiThread {
                        photo_clicked.setImageBitmap(bitmap)
                        photo_clicked.visibility = View.VISIBLE
                    }
                    treeImage = Base64.encodeToString(picture, Base64.DEFAULT)
                    isPhotoClicked = true
                }
            } catch (e: Exception) {
                // Clearing the flag lets the next delivered image be tried after a decode or
                // encode failure.
                has_pic = false
                Log.e("File", e.toString())
            } finally {
                Log.e("Finally", "Closing image")
                image.close()
            }
        }

    }

    /**
     * Scales the bitmap so its longer side is at most threshold and keeps the aspect ratio. For
     * example, 4000x3000 with threshold 720 becomes 720x540, and 3000x4000 becomes 540x720.
     * Bitmaps already within threshold are returned unchanged, so rotate is not applied to
     * them. maxHeight is not read.
     */
    private fun scaleDownBitmap(
        bitmap: Bitmap,
        threshold: Int,
        maxHeight: Int,
        rotate: Boolean = false
    ): Bitmap {
        val width = bitmap.width
        val height = bitmap.height

        Log.v("Pictures", "Width and height are $width--$height")

        var newWidth = width
        var newHeight = height
        if (width > height && width > threshold) {
            // landscape
            newHeight = (height.toFloat() * threshold / width).toInt()
            newWidth = threshold
        } else if (width > height && width <= threshold) {
            return bitmap
        }
        if (width < height && height > threshold) {
            // portrait
            newWidth = (width.toFloat() * threshold / height).toInt()
            newHeight = threshold
        } else if (width < height && height <= threshold) {
            return bitmap
        }
        // A square larger than threshold becomes threshold by threshold, e.g. 1000x1000 becomes
        // 720x720.
        if (width == height && width > threshold) {
            // square
            newWidth = threshold
            newHeight = threshold
        }
        if (width == height && width <= threshold) {
            return bitmap
        }

        // Passes false for keeping the original, so the input bitmap is recycled and callers must
        // not use it afterwards.
        return getResizedBitmap(bitmap, newWidth, newHeight, false, rotate)
    }

    /**
     * Reduces the size of the image
     */
    private fun getResizedBitmap(
        bm: Bitmap,
        newWidth: Int,
        newHeight: Int,
        isNecessaryToKeepOrig: Boolean,
        rotate: Boolean = false
    ): Bitmap {
        val width = bm.width
        val height = bm.height
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height

        // Scaling is applied first and rotation second; createBitmap shifts the result into
        // positive bounds, so 720x540 rotated by 90 degrees comes out as 540x720.
        val matrix = Matrix()
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight)
        if (rotate) {
            matrix.postRotate(snapRotation.toFloat())
            Log.e("the snap ori is A", snapRotation.toString())
        }
        Log.e("the snap ori is O 1", deviceOrientation.toString())

        // recreate the new Bitmap
        val resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false)

        // Recycling frees the source bitmap's pixels at once instead of waiting for garbage
        // collection.
        if (!isNecessaryToKeepOrig) {
            bm.recycle()
        }
        return resizedBitmap
    }

    /**
     * These two checks read the current grant for one permission each and do not prompt the user.
     */
    private fun hasCoarsePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasFinePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Legacy path: opens camera 0, attaches it to the texture view's surface, picks a picture
     * size, starts the preview and sets the display orientation for camera 0. Any failure after
     * opening is swallowed without a log.
     */
    internal fun setUpCamera() {
        if (deviceHasCamera()) {
            mCamera = Camera.open(0)
            val legacyPreviewSize = if (mCamera != null && mCamera!!.parameters != null) {
                mCamera!!.parameters.previewSize
            } else {
                null
            }
            if (legacyPreviewSize != null) {
                try {
                    // The texture view's surface must already exist; this runs from
                    // onSurfaceTextureAvailable or from onResume when the view reports it is
                    // available.
                    mCamera!!.setPreviewTexture(textureView.surfaceTexture)
                    val cameraParams = mCamera!!.parameters
                    setCameraSize(cameraParams)
                    if (mCamera != null) {
                        mCamera!!.startPreview()
                    }

                    setCameraDisplayOrientation(this, 0, mCamera!!)
                    isPreviewing = true
                } catch (e: Exception) {

                }
            }
        }

    }

    /**
     * Computes the preview rotation from the camera's mounting angle and the display rotation.
     * Example: a back camera at 90 with the display at ROTATION_90 gives (90 - 90 + 360) % 360 =
     * 0; a front camera at 270 with the display at 0 gives 270, mirrored to 90.
     */
    private fun setCameraDisplayOrientation(activity: Activity, cameraId: Int, camera: Camera) {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val rotation = activity.windowManager.defaultDisplay.rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }

        var result: Int
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360
        }
        camera.setDisplayOrientation(result)
    }

    private fun deviceHasCamera(): Boolean {
        return applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
    }

    /**
     * Sizes the texture buffer to previewSize and builds a preview request aimed at the texture
     * surface. It opens a session holding both the texture and JPEG reader surfaces, since a still
     * capture can only target surfaces the session was created with; onConfigured then starts the
     * repeating preview.
     */
    private fun cameraPreview() {
        try {
            if (SDK_INT >= LOLLIPOP) {
                val texture = textureView.surfaceTexture
                if (texture != null) {
                    texture.setDefaultBufferSize(previewSize.width, previewSize.height)
                    val surface = Surface(texture)
                    captureRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                    captureRequestBuilder.addTarget(surface)
                    if (cameraDevice != null) {
                        cameraDevice!!.createCaptureSession(
                            Arrays.asList(surface,imageReader?.surface),
                            object : CameraCaptureSession.StateCallback() {
                                override fun onConfigured(p0: CameraCaptureSession) {
                                    // The device may be closed by the time the session is ready;
                                    // then the session is not stored or used.
                                    if (null == cameraDevice) {
                                        return
                                    }
                                    cameraCaptureSession = p0
                                    try {
                                        captureRequestBuilder.set(
                                            CaptureRequest.CONTROL_AF_MODE,
                                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                                        )
                                        // Stored so unlockFocus can restart exactly this preview
                                        // after a still capture.
                                        previewRequest = captureRequestBuilder.build()
                                        cameraCaptureSession?.setRepeatingRequest(
                                            previewRequest,
                                            CaptureCallback(),
                                            backgroundHandler
                                        )
                                    } catch (e: Exception){
                                        Log.e("Session",e.toString())
                                    }


                                }

                                override fun onConfigureFailed(p0: CameraCaptureSession) {

                                }
                            },
                            null
                        )
                    }

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Session used by every capture call; closeCamera closes and clears it.
     */
    protected var cameraCaptureSession: CameraCaptureSession? = null

    /**
     * Sets CONTROL_MODE_AUTO on the shared builder and restarts the repeating request without a
     * callback, so frames from it never reach the capture state machine.
     */
    private fun updatePreview() {
        if (null == cameraDevice) {
            Log.e(" OH No", " Device is null")
        } else {
            if (SDK_INT >= LOLLIPOP) {
                captureRequestBuilder.set(
                    CaptureRequest.CONTROL_MODE,
                    CameraMetadata.CONTROL_MODE_AUTO
                )
                try {
                    cameraCaptureSession?.setRepeatingRequest(
                        captureRequestBuilder.build(),
                        null,
                        backgroundHandler
                    )
                } catch (e: Exception) {
                    Log.e(" OH No", " Camera exception")
                    e.printStackTrace()
                }
            }

        }

    }


    /**
     * Waits for any pending open by taking the lock, closes session, device and reader in that
     * order and clears each, then returns the permit in finally. An interrupt while waiting
     * becomes a RuntimeException.
     */
    private fun closeCamera() {
        try {
            Log.e("wohi error", "Interrupted while trying to lock camera closing")
            cameraOpenCloseLock.acquire()
            if (null != cameraCaptureSession) {
                cameraCaptureSession!!.close()
                cameraCaptureSession = null
            }
            if (null != cameraDevice) {
                cameraDevice!!.close()
                cameraDevice = null
            }
            if (null != imageReader) {
                imageReader!!.close()
                imageReader = null
            }


        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            cameraOpenCloseLock.release()
        }
    }

    /**
     * Re-enables orientation tracking and starts the background thread before any camera work,
     * because the camera callbacks are delivered on its handler. If the texture is ready and no
     * device is open the camera starts now; otherwise the surface listener starts it later.
     */
    override fun onResume() {
        super.onResume()
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable()
        } else {
            orientationEventListener.disable()
        }
        if (SDK_INT >= LOLLIPOP) {
            startBackgroundThread()
        }
        if (textureView.isAvailable && cameraDevice == null) {
            Log.e("wohi error", "Interrupted while trying to lock camera closing1")
            if (SDK_INT >= LOLLIPOP) {
                Log.e("wohi error", "Interrupted while trying to lock camera closing2")
                try {
                    startCamera(textureView.width, textureView.height)
                } catch (e: Exception) {
                    // If startCamera throws, the listener takes over and opens the camera once a
                    // surface becomes available.
                    textureView.surfaceTextureListener = textureListener
                }
            } else {
                setUpCamera()
            }


        } else {
            Log.e("wohi error", "Interrupted while trying to lock camera closing3")
            textureView.surfaceTextureListener = textureListener
        }
    }

    /**
     * A new instance is passed with each request, yet they all read and advance the activity's
     * single state field.
     */
    inner class CaptureCallback : CameraCaptureSession.CaptureCallback() {
        private fun process(result: CaptureResult) {
            // Drives the still-capture sequence. The state field lives on the activity, so every
            // CaptureCallback instance reads and advances the same value. STATE_PREVIEW and
            // STATE_PICTURE_TAKEN do nothing, so ordinary preview frames are ignored.
            when (state) {
                STATE_PREVIEW -> {
                }
                // Waiting for the focus lock that lockFocus triggered.
                STATE_WAITING_LOCK -> {
                    Log.e("Moving from", "Here 123")
                    capturePicture(result)
                }
                // Precapture has started once AE reports PRECAPTURE or FLASH_REQUIRED, or reports
                // no state at all.
                STATE_WAITING_PRECAPTURE -> {
                    Log.e("Moving from", "Here3")
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    if (aeState == null ||
                        aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                        aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        state = STATE_WAITING_NON_PRECAPTURE
                    }
                }
                // Captures once AE has left PRECAPTURE or reports no state.
                STATE_WAITING_NON_PRECAPTURE -> {
                    Log.e("Moving from", "Here 4")
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        state = STATE_PICTURE_TAKEN
                        Log.e("Moving from", "Here 124")
                        captureStillPicture()
                    }
                }
            }
        }

        /**
         * With no AF state it captures straight away. With focus locked, focused or not, it
         * captures when AE has converged or is absent, and otherwise runs precapture. Any other AF
         * state also captures straight away.
         */
        private fun capturePicture(result: CaptureResult) {

            val afState = result.get(CaptureResult.CONTROL_AF_STATE)
            if (afState == null) {
                Log.e("Moving from", "Here null")
                captureStillPicture()
            } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                afState == CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                    state = STATE_PICTURE_TAKEN
                    Log.e("Moving from", "Here 125")
                    captureStillPicture()
                } else {
                    runPrecaptureSequence()
                }
            } else {
                Log.e("Moving from", "Here 126")
                captureStillPicture()
            }
        }

        /**
         * Partial and complete results both feed process, so the sequence can move on as soon as
         * the needed keys appear.
         */
        override fun onCaptureProgressed(
            session: CameraCaptureSession,
            request: CaptureRequest,
            partialResult: CaptureResult
        ) {
            process(partialResult)
        }

        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult
        ) {
            process(result)
        }
    }

    /**
     * Turns listener degrees into a photo rotation: 231 to 299 gives 0, 61 to 139 gives 180, and
     * everything else, including -1 for unknown, gives 90. For example 270 gives 0, 90 gives 180
     * and 10 gives 90.
     */
    fun stillRotation(rotation: Int): Int {
        if ((231..299).contains(rotation)) {
            return 0
        } else if ((61..139).contains(rotation)) {
            return 180
        }
        return 90
    }

    /**
     * Sets the AE precapture trigger on the shared builder and moves the state to
     * WAITING_PRECAPTURE before sending the capture, so the first result is already read in the
     * new state.
     */
    private fun runPrecaptureSequence() {
        try {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
            state = STATE_WAITING_PRECAPTURE
            cameraCaptureSession?.capture(captureRequestBuilder.build(), CaptureCallback(), backgroundHandler)
        } catch (e:Exception){
            Log.e("Re",e.toString())
        }

    }

    /**
     * Takes the JPEG into imageReader with a still-capture template. It returns quietly if the
     * camera or reader has already been closed. No JPEG_ORIENTATION is set; rotation is applied
     * later in software from snapRotation.
     */
    private fun captureStillPicture() {
        if (SDK_INT >= LOLLIPOP) {
            try {
                if (null == cameraDevice || null == imageReader) {
                    return
                }
                val rotation = windowManager.defaultDisplay.rotation
                val captureBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)

                if (captureBuilder != null) {
                    captureBuilder.addTarget(imageReader!!.surface)
                    Log.e(
                        "Error",
                        "the sensor orientation \n  Device rotaion => $rotation  \n got orientations => ${ORIENTATIONS.get(
                            rotation
                        )} \n sensor orientation => $sensorOrientation \n current orientation => $deviceOrientation \n method orie => ${stillRotation(
                            deviceOrientation
                        )} \n overall => ${(stillRotation(deviceOrientation) + sensorOrientation + 270) % 360}"
                    )
                    captureBuilder.set(
                        CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    )
                }
                // When the still frame completes, unlockFocus cancels the focus trigger and
                // restores the preview.
                val stillCaptureCallback = object : CameraCaptureSession.CaptureCallback() {
                    override fun onCaptureCompleted(
                        session: CameraCaptureSession,
                        request: CaptureRequest,
                        result: TotalCaptureResult
                    ) {
                        Log.e("Unlock focus", "Here i amjhsjdhjh")
                        unlockFocus()
                    }
                }
                val captureSession = cameraCaptureSession
                if (captureSession != null) {
                    // Stops the preview and drops queued captures so the still request is not
                    // stuck behind preview frames.
                    captureSession.stopRepeating()
                    captureSession.abortCaptures()
                    captureSession.capture(captureBuilder!!.build(), stillCaptureCallback, null)
                }
            } catch (e: Exception) {
                Log.e("Still", e.toString())
            }
        }
    }

    /**
     * Sends one AF cancel, sets the state back to PREVIEW and restarts the repeating
     * previewRequest, which was built before any trigger was set. The cancel trigger stays on the
     * builder until the next lockFocus overwrites it.
     */
    private fun unlockFocus() {
        try {
            Log.e("Unlock focus", "Here i ma")
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
            cameraCaptureSession?.capture(captureRequestBuilder.build(), CaptureCallback(), backgroundHandler)
            state = STATE_PREVIEW
            cameraCaptureSession?.setRepeatingRequest(previewRequest,CaptureCallback(), backgroundHandler)

        } catch (e:Exception){
            Log.e("Unlock focus", e.toString())
        }

    }

    /**
     * Sets the AF start trigger, moves the state to WAITING_LOCK and sends one capture whose
     * results drive CaptureCallback. With no session nothing is sent, and the state stays
     * WAITING_LOCK.
     */
    private fun lockFocus() {
        try {
            Log.e("Moving from", "Here")
            captureRequestBuilder.set(
                CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_START
            )
            state = STATE_WAITING_LOCK

            if (cameraCaptureSession != null) {
                cameraCaptureSession!!.capture(
                    captureRequestBuilder.build(),
                    CaptureCallback(), backgroundHandler
                )
            }
        } catch (e: Exception) {
            Log.e("Moving from", "Here 1111")
            e.printStackTrace()
            Log.e("Lock", e.toString())
        }

    }

    /**
     * Starts the camera once the texture view has a surface. On destroy, the camera2 path returns
     * false, so the view does not release the SurfaceTexture itself; the legacy path stops and
     * releases the camera and returns true.
     */
    private val textureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(p0: SurfaceTexture, width: Int, height: Int) {
            if (SDK_INT >= LOLLIPOP) {
                Log.v("Pictures", "that sit")
                startCamera(width, height)
            } else {
                setUpCamera()
            }
        }

        override fun onSurfaceTextureSizeChanged(p0: SurfaceTexture, p1: Int, p2: Int) {

        }

        override fun onSurfaceTextureDestroyed(p0: SurfaceTexture): Boolean {
            return if (SDK_INT >= LOLLIPOP) {
                false
            } else {
                mCamera?.stopPreview()
                mCamera?.release()
                true
            }
        }

        override fun onSurfaceTextureUpdated(p0: SurfaceTexture) {

        }

    }

    /**
     * A new thread is started on each onResume and paired with stopBackgroundThread in onPause.
     */
    private fun startBackgroundThread() {
        backgroundThread = HandlerThread("CameraBackground")
        backgroundThread!!.start()
        backgroundHandler = Handler(backgroundThread!!.looper)
    }

    /**
     * Disconnects the Play services client that onStart connected.
     */
    override fun onStop() {
        try {
            mGoogleApiClient!!.disconnect()
            stopLocationUpdates()
            Log.e("GEO", "onStop fired ..............")
            super.onStop()
            Log.e("GEo", "isConnected ...............: " + mGoogleApiClient!!.isConnected)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onStop()
    }

    /**
     * Stops orientation tracking and releases the camera. On API 21 and above the camera is closed
     * before the thread stops, because its callbacks still use the handler.
     */
    override fun onPause() {
        orientationEventListener.disable()
        if (SDK_INT >= LOLLIPOP) {
            closeCamera()
            stopBackgroundThread()

        } else {
            if (mCamera != null) {
                Log.d("Camera", "Releasing camera good")
                mCamera!!.stopPreview()
                mCamera!!.release()
                mCamera = null
                isPreviewing = false
            }
        }

        super.onPause()
    }

    /**
     * quitSafely lets already queued work, such as a pending ImageSaver, finish, and join waits
     * for the thread to end before both fields are cleared.
     */
    private fun stopBackgroundThread() {
        Log.e("Back", "queting eeveythihng")
        backgroundThread?.quitSafely()
        try {
            backgroundThread?.join()
            backgroundThread = null
            backgroundHandler = null
        } catch (e: InterruptedException) {
            Log.e("Back", e.toString())
        }

    }

    /**
     * Removes this activity as the location listener, only while the client is connected.
     */
    private fun stopLocationUpdates() {
        // stopping location updates
        if (mGoogleApiClient != null && mGoogleApiClient!!.isConnected) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,
                this
            )
        }
    }

    /**
     * Sends, in this order, the mode flag, tree id, guest id, region id, event id, trimmed event
     * name, Base64 photo, latitude and longitude to "geo_send". The reply's boolean "error" field
     * chooses the toast; any reply that parses calls reset, a null reply only shows the problem
     * toast, and a parse failure shows it too.
     */
    private fun geoTag() {
        val request = if (neww.isChecked) {
            "1"
        } else {
            "0"
        }
        progressDialog = ProgressDialog.show(
            this,
            resources.getString(R.string.title_string),
            resources.getString(R.string.loading_string)
        )
        val geoSendTask = ShooliniTaskManager<String>("geo_send", object : AsyncGeneric {
            override fun <T> onTaskCompleted(response: T) {
                try {
                    progressDialog?.dismiss()
                    Log.e("Error robin  => ", response.toString())
                    if (response != null) {
                        val jObj = JSONObject(response.toString())
                        if (!jObj.getBoolean("error")) {
                            toast("Tree Tagged Successfully!")
                        } else {
                            toast(resources.getString(R.string.problem))
                        }
                        // reset runs after both success and a server-reported error, so the user
                        // re-enters the photo and selections either way.
                        reset()
                    } else {
                        toast(resources.getString(R.string.problem))
                    }

                } catch (e: Exception) {
                    toast(resources.getString(R.string.problem))
                    e.printStackTrace()
                }
            }
        })
        geoSendTask.execute(
            request,
            geoTreeId,
            geoGuestId,
            geoTreeRegionId,
            geoGuestEventId,
            select_event.text.toString().trim(),
            treeImage,
            latitude,
            longitude
        )
    }

    /**
     * Stops and releases the legacy camera and clears the preview flag; a null camera is left as
     * is.
     */
    internal fun releaseCamera() {
        if (mCamera != null) {
            Log.d("Camera", "Releasing camera good")
            mCamera!!.stopPreview()
            mCamera!!.release()
            mCamera = null
            isPreviewing = false
        }
    }

    /**
     * Only Helper.REQUEST_LOCATION is handled: OK opens the GPS panel and a cancel shows a toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            Helper.REQUEST_LOCATION -> when (resultCode) {
                RESULT_OK -> {
                    Log.e("ALL", "Required change are successfully made")
                    showGpsPanel()
                }
                RESULT_CANCELED -> {
                    toast("Location need to get turn on to get Services")
                }
                else -> {
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Legacy path: rotates the picture by camera 0's mounting angle relative to the display, then
     * scales the longer side to 720 without further rotation. Example: a back camera at 90 with
     * the display at ROTATION_0 rotates by 90. An exception shows a toast and returns null.
     */
    internal fun rotateBitmap(bm: Bitmap?): Bitmap? {
        if (bm != null) {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(0, info)
            val rotation = windowManager.defaultDisplay.rotation
            var degrees = 0
            when (rotation) {
                Surface.ROTATION_0 -> degrees = 0
                Surface.ROTATION_90 -> degrees = 90
                Surface.ROTATION_180 -> degrees = 180
                Surface.ROTATION_270 -> degrees = 270
            }

            val result: Int
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360
            } else {  // back-facing
                result = (info.orientation - degrees + 360) % 360
            }
            var bitmap: Bitmap? = null
            val matrix = Matrix()
            matrix.postRotate(result.toFloat())
            try {
                Log.e("the bitmap", "${bm.height} and ${bm.width}")
                // createBitmap leaves bm untouched; scaleDownBitmap then recycles bitmapTemp
                // whenever it scales it.
                val bitmapTemp = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, matrix, false)
                bitmap = scaleDownBitmap(bitmapTemp, 720, 720, false)
            } catch (e: Exception) {
                toast("Your phone did not have enough memory to store image try again")
            }

            return bitmap
        } else {
            return null
        }
    }

    override fun onDestroy() {
        orientationEventListener.disable()
        super.onDestroy()
    }


    /**
     * Legacy JPEG callback: decodes the bytes, rotates and scales them, and encodes the result
     * into treeImage.
     */
    private val pictureCallBackJpg = Camera.PictureCallback { data, _ ->
        bitmap = rotateBitmap(BitmapFactory.decodeByteArray(data, 0, data.size))
        getBase64String()
    }
    private val pictureCallBackRaw = Camera.PictureCallback { _, _ -> }

    /**
     * Encodes bitmap as quality-100 JPEG Base64 into treeImage and marks the photo as taken. A
     * null bitmap shows a toast and clears treeImage, and an exception clears it as well.
     */
    internal fun getBase64String() {
        try {
            if (bitmap != null) {
                val baos = ByteArrayOutputStream()
                bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                val imageBytes = baos.toByteArray()
                treeImage = Base64.encodeToString(imageBytes, Base64.DEFAULT)
                isPhotoClicked = true
                isClickingPic = false
            } else {
                toast("Error processing request")
                treeImage = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            treeImage = null
            isClickingPic = false
        }
    }

    private val shutterCallback = object : Camera.ShutterCallback {
        override fun onShutter() {
            // Plays the shutter sound only when the ringer is in normal mode.
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (am.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                MediaActionSound().play(MediaActionSound.SHUTTER_CLICK)
            }
        }
    }

    /**
     * Re-inits the map and reconnects the client so onConnected re-runs the settings check. It
     * shows the GPS view and buttons, disables both event-type radios, hides the floating button
     * and slides the camera out left and the GPS view in from the right over 600 ms. An expanded
     * bottom sheet is collapsed.
     */
    fun showGpsPanel() {
        initMap()
        mGoogleApiClient?.disconnect()
        mGoogleApiClient?.connect()
        photo_clicked.visibility = View.GONE
        can_you_do.visibility = View.VISIBLE
        gps_view.visibility = View.VISIBLE
        neww.isEnabled = false
        old.isEnabled = false
        val params = i_will_click.layoutParams as CoordinatorLayout.LayoutParams
        // The floating button is detached from its behavior and anchor before hide is called.
        params.behavior = null
        params.anchorId = View.NO_ID
        i_will_click.layoutParams = params
        i_will_click.hide()
        Log.e("it should be hiden", "ok great thats it")

        // Every slide distance is the bottom sheet's current width, so all four views move by the
        // same amount.
        val translationXCameraOut =
            ObjectAnimator.ofFloat(texture_container, "translationX", 0f, -bottom_sheet.width.toFloat())
        val translationXGPSIn =
            ObjectAnimator.ofFloat(gps_view, "translationX", bottom_sheet.width.toFloat(), 0f)
        val translationXButtonsIn =
            ObjectAnimator.ofFloat(can_you_do, "translationX", bottom_sheet.width.toFloat(), 0f)
        val translationXTextureOut =
            ObjectAnimator.ofFloat(textureView, "translationX", 0.0f, -bottom_sheet.width.toFloat())
        translationXCameraOut.duration = 600
        translationXTextureOut.duration = 600
        translationXGPSIn.duration = 600
        translationXButtonsIn.duration = 600
        translationXCameraOut.start()
        translationXButtonsIn.start()
        translationXGPSIn.start()
        translationXTextureOut.start()
        if (bottomSheetBehavior != null && bottomSheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }


    /**
     * Writes the bytes into the public Pictures directory as "pic_" plus the Date text and ".jpg",
     * then returns the EXIF orientation read from the file, 0 when the tag is absent. Any failure
     * returns null.
     */
    fun savePic(byteArray: ByteArray): Int? {
        val picturesDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        )
        val fName = "pic_" + Date() + ".jpg"
        val filePath = picturesDir.path + File.separator + fName

        val pictureFile = File(filePath)

        try {
            FileOutputStream(pictureFile).use { fos ->
                fos.write(byteArray)
                fos.flush()
            }
            return ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
        } catch (e1: Exception) {
            return null
        }

    }


    /**
     * Only shows a toast naming the new orientation; the camera is not reconfigured here.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show()
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show()

        }
    }

    /**
     * Picks the first supported picture size that is wider than tall and whose width is strictly
     * within 200 of the texture view's width, or between 800 and 1200 when the view is 1000 or
     * narrower; otherwise it uses the last supported size. Example: a width of 1080 allows widths
     * from 881 to 1279.
     */
    private fun setCameraSize(cameraParams: Camera.Parameters) {
        try {
            Log.d("camera getPictureFormat", cameraParams.pictureFormat.toString())
            Log.d("camera.height", cameraParams.pictureSize.height.toString())
            Log.d("camera .width", cameraParams.pictureSize.width.toString())
            var isHWAvailable = false
            for (size in cameraParams.supportedPictureSizes) {
                var minSize = textureView.width
                var maxSize = minSize
                if (minSize > 1000) {
                    minSize -= 200
                    maxSize += 200
                } else {
                    minSize = 800
                    maxSize = 1200
                }
                if (size.width > minSize && size.width < maxSize && size.height < size.width) {
                    cameraParams.setPictureSize(size.width, size.height)
                    isHWAvailable = true
                    Log.d("setting size width", size.width.toString())
                    Log.d("setting size height", size.height.toString())
                    break
                }
            }
            if (!isHWAvailable) {
                val size =
                    cameraParams.supportedPictureSizes[cameraParams.supportedPictureSizes.size - 1]
                cameraParams.setPictureSize(size.width, size.height)
                Log.d("setting size width", size.width.toString())
                Log.d("setting size height", size.height.toString())
            }
            // The chosen size only takes effect once the parameters are written back to the
            // camera.
            if (mCamera != null) {
                mCamera!!.parameters = cameraParams
            }

            Log.d("cameraParameter-w", cameraParams.pictureSize.width.toString())
            Log.d("cameraParameter-h", cameraParams.pictureSize.height.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("Unable to set", "Size")
        }

    }

    /**
     * Clears the photo, tree, region and event ids, coordinates and event name, recycles the
     * legacy bitmap and rebinds the tree and region spinners to their current lists. geoGuestId
     * and the guest spinner are left as they are.
     */
    private fun reset() {
        isPhotoClicked = false
        treeImage = null
        geoGuestEventId = ""
        geoTreeRegionId = null
        geoTreeId = null
        latitude = null
        longitude = null
        update_coordinates.text = "Tag Tree"
        select_event.setText("")
        photo_clicked.visibility = View.GONE
        bitmap?.recycle()
        setTreeAdapter(trees)
        setTreeRegionAdapter(treesRegions)
    }

    private fun tryToRotate() {
    }

    /**
     * Only REQUEST_CAMERA_PERMISSION is handled; if its first result is a denial, a toast is shown
     * and the activity finishes.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(
                    this@GeoActivity, "Sorry!!!, you can't use this app without granting permission",
                    Toast.LENGTH_LONG
                ).show()
                finish()
            }
        }
    }
}
