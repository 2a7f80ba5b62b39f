/*
 * Exercises GeoActivity, the tree-tagging screen, against the local servers with location
 * permissions granted and GPS enabled. Each test builds the activity and idles until the map
 * fragment hands over its GoogleMap. It then drives the event-type buttons, spinners, GPS panel
 * and camera. Locations are fed through the shadow LocationManager, and because the shadow capture
 * session produces no frames, photos go straight to the activity's ImageSaver. Private fields are
 * read by reflection to see camera state and the encoded photo, and after a submit the server's
 * stored trees are fetched to check what was sent.
 */
package com.symeNix.sunny.shoolini.Geo

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.media.Image
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Size
import android.view.TextureView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.idleUntil
import com.symeNix.sunny.shoolini.offline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.Semaphore

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GeoActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val lm get() = app.getSystemService(LocationManager::class.java)
    private lateinit var c: ActivityController<GeoActivity>
    private lateinit var a: GeoActivity
    private lateinit var map: GoogleMap

    @Before
    fun open() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true") // one selection event, as on a device
        server.LocalServers.start()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        c = Robolectric.buildActivity(GeoActivity::class.java).setup()
        a = c.get()
        (a.supportFragmentManager.findFragmentById(R.id.geo_map) as SupportMapFragment).getMapAsync { map = it }
        // The callback runs later, so the test idles until it has set map; every test reads map or
        // the screen built around it.
        until { ::map.isInitialized }
    }

    /**
     * Passes idleUntil a 15_000 limit and a 20 ms step.
     */
    private fun until(cond: () -> Boolean) = idleUntil("the screen", 15_000, Duration.ofMillis(20), cond)

    private fun <T : View> v(id: Int): T = a.findViewById(id)
    /**
     * Returns a spinner's entries as its adapter holds them, placeholder first.
     */
    private fun items(id: Int) = v<Spinner>(id).adapter.let { ad -> (0 until ad.count).map { ad.getItem(it) } }

    private fun fix(lat: Double, lng: Double) = shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        // The location is stamped with the current wall-clock and elapsed-realtime times, as a
        // live reading is, and its accuracy of 12 becomes the marker's title.
        latitude = lat; longitude = lng; accuracy = 12f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })

    @Test
    fun fixRecentresTheMapWithTheAccuracyMarker() {
        fix(30.8641, 77.1188)
        until { map.circles.isNotEmpty() }
        assertEquals("Current coordinates 30.8641 and 77.1188", v<TextView>(R.id.searching_txt).text)
        assertEquals(LatLng(30.8641, 77.1188), map.cameraPosition.target)
        // A zoom of 16, with the reported position as target, shows that the camera moved onto the
        // reading.
        assertEquals(16f, map.cameraPosition.zoom)
        assertEquals("Accurate up to 12 meter", map.markers.single().title)
        assertEquals(LatLng(30.8641, 77.1188), map.circles.single().center)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the request's 1 s interval
        fix(30.8650, 77.1190)
        // single() also proves that a later reading moves the one marker instead of adding
        // another.
        until { map.markers.single().position == LatLng(30.8650, 77.1190) }
    }

    @Test
    fun eventTypeLoadsTheLists() {
        v<View>(R.id.neww).performClick()
        // Three regions means the placeholder plus two from the server, which shows that the lists
        // have loaded.
        until { v<Spinner>(R.id.select_tree_region).adapter?.count == 3 }
        assertEquals(listOf("Select Guest", "Chief Guest: Dr. Mehta", "Alumni Batch 2010"), items(R.id.select_guest))
        assertEquals(listOf("Select Tree", "Deodar", "Banyan", "Rhododendron"), items(R.id.select_tree))
        assertEquals(listOf("Select Tree Region", "Main Gate", "Hostel Garden"), items(R.id.select_tree_region))
        // Choosing a new event shows the camera preview and hides the event-type chooser.
        assertEquals(View.VISIBLE, v<View>(R.id.texture_container).visibility)
        assertEquals(View.GONE, v<View>(R.id.select_event_type_view).visibility)
        v<View>(R.id.old).performClick()
        // For an old event the guests reload and the tree list stays empty until a guest is
        // picked; the event name field is hidden.
        until { v<Spinner>(R.id.select_guest).adapter?.count == 3 && v<Spinner>(R.id.select_tree).adapter.count == 0 }
        assertEquals(View.GONE, v<View>(R.id.select_event).visibility)
    }

    /** A back camera; the preview's surface comes as a drawn TextureView hands it on, and the camera opens on it. */
    private fun openCamera() {
        val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(cc).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(0x21, Size(4000, 3000)).addOutputSize(Size(1440, 1080)).build()) // 0x21: JPEG (BLOB)
        // Camera 0 is the only camera the shadow CameraManager reports.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", cc)
        v<View>(R.id.neww).performClick()
        val tv = v<TextureView>(R.id.tree_image_transparent)
        val st = SurfaceTexture(false)
        tv.setSurfaceTexture(st)
        tv.surfaceTextureListener!!.onSurfaceTextureAvailable(st, 320, 160)
        until { field("captureRequestBuilder") != null }
    }

    @Test
    fun shutterPutsThePhotoIntoTheForm() {
        openCamera()
        takePhoto()
        val thumb = (v<ImageView>(R.id.photo_clicked).drawable as BitmapDrawable).bitmap
        // The 1000 by 750 photo comes out with width and height swapped and both scaled by 0.72:
        // 750 × 0.72 = 540 and 1000 × 0.72 = 720.
        assertEquals(listOf(540, 720), listOf(thumb.width, thumb.height))
        val jpeg = Base64.decode(field("treeImage") as String, Base64.DEFAULT)
        val sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // treeImage holds the Base64 JPEG that is submitted, and it decodes to the same 540 by 720
        // as the thumbnail.
        assertEquals(listOf(540, 720), listOf(sent.width, sent.height))
    }

    @Test
    fun tagsTheLocationThroughTheGpsPanel() {
        v<View>(R.id.neww).performClick()
        until { v<Spinner>(R.id.select_tree).adapter?.count == 4 }
        // Four entries means the placeholder and three trees; tree 1 is picked so that the panel
        // may open.
        v<Spinner>(R.id.select_tree).setSelection(1)
        tagLocation(30.8641, 77.1188) {
            assertEquals(View.VISIBLE, v<View>(R.id.gps_view).visibility)
            assertEquals(View.VISIBLE, v<View>(R.id.can_you_do).visibility)
            // While the panel is open, the event buttons are disabled and the shutter button is
            // hidden.
            assertTrue(!v<View>(R.id.neww).isEnabled && !v<View>(R.id.i_will_click).isShown)
        }
        // Coordinates are written as latitude & longitude.
        assertEquals("30.8641 & 77.1188", v<TextView>(R.id.update_coordinates).text)
        until { v<View>(R.id.gps_view).visibility == View.GONE }
        assertTrue(v<View>(R.id.neww).isEnabled && v<View>(R.id.old).isEnabled)
        val fab = v<View>(R.id.i_will_click)
        val at = IntArray(2).also { fab.getLocationInWindow(it) }
        // After the panel closes, the shutter button is back and lies wholly inside the window.
        assertTrue(fab.isShown && at[0] + fab.width <= a.window.decorView.width && at[1] + fab.height <= a.window.decorView.height)
        // Tagging adds exactly one "Your location" marker.
        assertEquals(1, map.markers.count { it.title == "Your location" })
    }

    @Test
    fun submitsANewTree() {
        v<View>(R.id.neww).performClick()
        until { v<Spinner>(R.id.select_tree).adapter?.count == 4 }
        // Each submit shows the message for the first missing field, in a fixed order: event name,
        // guest, tree, region, location, photo. So each step fills one field and expects the next
        // message.
        assertEquals("Please enter event name!", submit())
        v<EditText>(R.id.select_event).setText("Arbor Day")
        assertEquals("Please select guest!", submit())
        v<Spinner>(R.id.select_guest).setSelection(1)
        assertEquals("Please select tree", submit())
        v<Spinner>(R.id.select_tree).setSelection(2)
        assertEquals(" Please select tree region!", submit())
        v<Spinner>(R.id.select_tree_region).setSelection(2)
        assertEquals("Please tag tree location", submit())
        tagLocation(30.8652, 77.1203) {}
        assertEquals("please take a snap of tree", submit())
        takePhoto()
        v<View>(R.id.submit).performClick()
        until { toast() == "Tree Tagged Successfully!" }
        // A successful tag resets the form: the name is cleared, the coordinate label returns to
        // Tag Tree and the tree spinner goes back to its placeholder.
        assertEquals("", v<EditText>(R.id.select_event).text.toString())
        assertEquals("Tag Tree", v<TextView>(R.id.update_coordinates).text)
        assertEquals(0, v<Spinner>(R.id.select_tree).selectedItemPosition)
        val tag = serverTags().single { it.optString("event_name") == "Arbor Day" }
        // Each stored id equals the spinner position that was picked: tree 2, guest 1, region 2.
        assertEquals(listOf("2", "1", "2", "30.8652", "77.1203"),
            listOf("id", "geo_guest_id", "region_id", "latitude", "longitude").map { tag.getString(it) })
    }

    @Test
    fun retagsAnExistingTree() {
        v<View>(R.id.old).performClick()
        until { v<Spinner>(R.id.select_guest).adapter?.count == 3 }
        v<Spinner>(R.id.select_guest).setSelection(2)
        // Picking guest 2 reloads the trees with only that guest's one tree after the placeholder.
        until { v<Spinner>(R.id.select_tree).adapter?.count == 2 }
        assertEquals(listOf("Select Tree", "Banyan ( Alumni Meet )"), items(R.id.select_tree))
        v<Spinner>(R.id.select_tree).setSelection(1)
        until { v<TextView>(R.id.update_coordinates).text == "Not Tagged yet!" }
        // Selecting an existing tree loads its saved state: not yet tagged, with its region
        // preselected.
        assertEquals("Hostel Garden", v<Spinner>(R.id.select_tree_region).selectedItem)
        // For an existing tree, the photo is asked for before the location.
        assertEquals("You haven't taken trees photo? can't proceed without photo?", submit())
        takePhoto()
        tagLocation(30.8629, 77.1211) {}
        v<View>(R.id.submit).performClick()
        until { toast() == "Tree Tagged Successfully!" }
        val tag = serverTags().single { it.getString("event_id") == "2" }
        // The update goes to the tree whose event_id is 2, which now carries the new position.
        assertEquals(listOf("2", "2", "30.8629", "77.1211"), listOf("id", "geo_guest_id", "latitude", "longitude").map { tag.getString(it) })
    }

    @Test
    fun refusesUntilTheFormAllowsIt() {
        v<View>(R.id.i_will_click).performClick()
        // The shutter refuses until an event type is chosen.
        assertEquals("Please select event type first!", toast())
        v<View>(R.id.neww).performClick()
        until { v<Spinner>(R.id.select_tree).adapter?.count == 4 }
        v<View>(R.id.update_coordinates).performClick()
        // Tagging refuses until a tree is picked.
        assertEquals("Please select a tree to tag", toast())
        v<Spinner>(R.id.select_tree).setSelection(1)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        v<View>(R.id.update_coordinates).performClick()
        // With both providers off, a dialog asks for location to be turned on. Its negative button
        // gives a toast, and the panel stays invisible.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        until { toast() == "Location need to get turn on to get Services" }
        assertEquals(View.INVISIBLE, v<View>(R.id.gps_view).visibility)
    }

    @Test
    fun aCameraThatFailsToOpenLetsTheScreenPause() {
        openCamera()
        c.pause()
        shadowOf(app.getSystemService(CameraManager::class.java)).removeCamera("0") // gone while away: the open throws
        c.resume()
        assertEquals(1, (field("cameraOpenCloseLock") as Semaphore).availablePermits()) // else the next pause waits forever
        c.pause()
    }

    @Test
    fun aFailedListFetchKeepsTheEarlierItemsPickable() {
        v<View>(R.id.neww).performClick()
        until { v<Spinner>(R.id.select_tree).adapter?.count == 4 }
        offline { // the server can't be reached
            v<View>(R.id.old).performClick()
            until { toast() == a.getString(R.string.problem) }
        }
        // Once back online, the guest and tree lists from before the failed fetch still accept
        // picks: submit gets past guest and tree to the region message.
        v<Spinner>(R.id.select_guest).setSelection(1)
        v<Spinner>(R.id.select_tree).setSelection(1)
        assertEquals(" Please select tree region!", submit())
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun submit(): String {
        // Idling first lets spinner selection callbacks run before the click, so the check sees
        // the latest picks.
        shadowOf(Looper.getMainLooper()).idle()
        v<View>(R.id.submit).performClick()
        return toast()
    }

    /**
     * Reads a private field of the current GeoActivity by reflection.
     */
    private fun field(name: String) = GeoActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(a)

    /** The tree's location through the GPS panel, as the user tags it; [inPanel] checks the open panel. */
    private fun tagLocation(lat: Double, lng: Double, inPanel: () -> Unit) {
        // Pending selection work runs before the tag control is tapped.
        shadowOf(Looper.getMainLooper()).idle()
        v<View>(R.id.update_coordinates).performClick()
        until { v<View>(R.id.gps_view).visibility == View.VISIBLE }
        inPanel()
        fix(lat, lng)
        // Waits for the panel's button label that appears once a position has arrived.
        until { v<TextView>(R.id.use_this_location).text == "Use This Location" }
        v<View>(R.id.use_this_location).performClick()
    }

    /**
     * The shutter; Robolectric's camera2 capture session does nothing, so the JPEG is handed on as the ImageReader's
     * listener does, to the activity's ImageSaver on a background thread.
     */
    private fun takePhoto() {
        v<View>(R.id.i_will_click).performClick()
        val out = ByteArrayOutputStream()
        // Encodes a blank 1000 by 750 bitmap as a JPEG at quality 90.
        Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        // The saver runs on its own thread and is joined before the test goes on; the UI work it
        // posts then runs in the idle below.
        Thread(a.ImageSaver(Jpeg(out.toByteArray()))).apply { start(); join() }
        until { v<View>(R.id.photo_clicked).visibility == View.VISIBLE }
    }

    /**
     * Only the format, the size and one plane wrapping the JPEG bytes carry data; the strides are
     * 0 because a JPEG is one compressed block.
     */
    private class Jpeg(val bytes: ByteArray) : Image() {
        override fun getFormat() = ImageFormat.JPEG
        override fun getWidth() = 1000
        override fun getHeight() = 750
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun close() {}
        override fun getPlanes() = arrayOf<Plane>(object : Plane() {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer() = ByteBuffer.wrap(bytes)
        })
    }

    private fun serverTags(): List<JSONObject> {
        val c = URL("https://portal.campus.example/api/geo_guests_trees.php").openConnection() as HttpURLConnection
        c.doOutput = true
        // The body asks for event_type 0, whose trees both tagging tests look up afterwards.
        c.outputStream.use { it.write("event_type=0".toByteArray()) }
        val trees = JSONObject(c.inputStream.reader().readText()).getJSONArray("trees")
        // Turns the reply's trees array into one JSONObject per tree.
        return (0 until trees.length()).map { trees.getJSONObject(it) }
    }
}
