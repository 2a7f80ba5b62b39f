/*
 * Drives the MyGuardian screens end to end under Robolectric, the same way a user would, against
 * servers started in each test instance's constructor. GuardianFlows provides helpers that idle
 * the main looper, find shown text, call the server through TaskManager, feed GPS fixes and bind
 * BackgroundService. GuardianTripTest uses these helpers to check sign-up, re-sign-in, a full trip
 * and contact equality. The helpers share state through the app's default SharedPreferences:
 * signUp stores the user_id and csrf_token that ask and startTrip read later, so signUp has to run
 * first. openHome registers the service binder before it builds Guardian, because Guardian binds
 * the service in onCreate.
 */
package com.symeNix.sunny.shoolini.MyGuardian

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_CONTACTS
import android.app.Activity
import android.app.AlarmManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.firebase.ui.auth.PhoneSignInActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE
import com.google.android.gms.maps.model.LatLng
import com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian
import com.symeNix.sunny.shoolini.MyGuardian.Activity.GuardianSlides
import com.symeNix.sunny.shoolini.MyGuardian.Activity.SearchActivity
import com.symeNix.sunny.shoolini.MyGuardian.Contacts.Contact
import com.symeNix.sunny.shoolini.MyGuardian.Contacts.ContactActivity
import com.symeNix.sunny.shoolini.MyGuardian.Utils.AsyncCallback
import com.symeNix.sunny.shoolini.MyGuardian.Utils.BackgroundService
import com.symeNix.sunny.shoolini.MyGuardian.Utils.TaskManager
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.idleUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale

/** What the MyGuardian tests share: the app's own screens driven as a user would, against the local servers. */
abstract class GuardianFlows {
    /**
     * Robolectric's application for this test; every shadow below is looked up through it.
     */
    val app = RuntimeEnvironment.getApplication()
    /**
     * These are the same default preferences the app code reads and writes, so values stored here
     * are visible to the screens, and the screens' values can be asserted here.
     */
    val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Holds the timestamp of the last simulated fix in milliseconds. It starts at zero because
     * JUnit builds a new instance for each test.
     */
    private var fixes = 0L

    /**
     * Property initialisers above run before this block, so app and prefs already exist when the
     * servers start.
     */
    init {
        server.LocalServers.start()
    }

    /**
     * Runs every task that is due now on the paused main looper. Without this call, callbacks the
     * app posts, including delivered clicks, would never run.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Advances the fake clock by ms and runs the tasks that fall due in that window, which is what
     * delayed or debounced work needs.
     */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Passes a 10-second limit to idleUntil; what is the label for this wait.
     */
    fun waitFor(what: String, cond: () -> Boolean) = idleUntil(what, 10_000, cond = cond)

    /**
     * Pops the next recorded activity intent, so each call sees the following one. Because the
     * return type is non-null, a null from the shadow fails right here.
     */
    fun started(): Intent = shadowOf(app).nextStartedActivity

    /**
     * peekNextStartedActivity does not consume the intent, so a later started() still sees it.
     */
    fun nothingStarted() = assertNull(shadowOf(app).peekNextStartedActivity())

    /** The shown TextView (or Button) reading label. */
    fun text(v: View, label: String): TextView? {
        // Matches only on exact text. isShown is false when the view or any ancestor is hidden, so
        // text on pages that are not showing is skipped.
        if (v is TextView && v.isShown && v.text.toString() == label) return v
        // Searches depth-first in child order and returns the first match. A Button is a TextView,
        // so buttons are found too.
        if (v is ViewGroup) for (i in 0 until v.childCount) text(v.getChildAt(i), label)?.let { return it }
        return null
    }

    /**
     * Resolves textId through the app's resources, so the check uses whatever string the app
     * itself shows.
     */
    fun dialogShows(textId: Int) = assertTrue(text(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, app.getString(textId)) != null)

    fun clickDialogButton(which: Int) {
        // Acts only on the most recently shown alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        // Idles so the work the button posts, such as a started activity or a preference write,
        // has happened before the caller asserts.
        idle()
    }

    /** One TaskManager request with the stored session; its JSON reply. */
    fun ask(operation: String, vararg args: String?): JSONObject {
        // Stays null until the callback fires. A null response is stored as the text "null" so the
        // wait still ends; JSONObject then rejects that text instead of the test timing out.
        var reply: String? = null
        // Uses an empty session token until signUp has stored one.
        TaskManager(prefs.getString("csrf_token", "")!!, operation, object : AsyncCallback {
            override fun onTaskCompleted(response: String?) { reply = response ?: "null" }
        }).execute(*args)
        // The reply is only delivered while the looper is idled, which waitFor does.
        waitFor(operation) { reply != null }
        return JSONObject(reply!!)
    }

    /** A member signed up on the server, as Signup leaves the preferences. */
    fun signUp(number: String, name: String) {
        // Arguments are positional; the push token is built from the number, e.g. number
        // 919800055555 gives push-919800055555.
        val json = ask("signUp", "", name, number, "", "", "push-$number", "F", "shoolini_guardian")
        // Writes the keys the sign-up screen leaves, so later ask and startTrip calls carry this
        // member's session and id.
        prefs.edit().putString("validated_number", number).putString("user_id", json.getString("user_id"))
            .putString("username", name).putString("csrf_token", json.getString("csrf_token")).apply()
    }

    /** A trip from a to b, started and stored as Guardian.startTrip and ContactActivity.addContacts do. */
    fun startTrip(a: LatLng, b: LatLng, vararg guardians: String) {
        // Coordinates are stored as strings. The midpoint is the plain average of the two ends,
        // e.g. latitudes 30.0 and 31.0 give mid_lat 30.5.
        prefs.edit().putInt("route_mode", 7).putString("org_lat", "${a.latitude}").putString("org_lon", "${a.longitude}")
            .putString("target_lat", "${b.latitude}").putString("target_lon", "${b.longitude}")
            .putString("mid_lat", "${(a.latitude + b.latitude) / 2}").putString("mid_lon", "${(a.longitude + b.longitude) / 2}").apply()
        // Guardian numbers are spread after the user id and name, so any number of them can be
        // passed.
        val json = ask("start", "${a.latitude}", "${a.longitude}", "${b.latitude}", "${b.longitude}", "600", "10:00 AM arrival",
            "10 mins / 5.3 km", "walking", prefs.getString("user_id", ""), prefs.getString("username", ""), *guardians)
        // Stores the trip keys that ending a trip is expected to remove.
        prefs.edit().putString("trip_id", json.getString("trip_id")).putString("slug", json.getString("slug"))
            .putString("route_created_at", json.getString("route_created_at")).apply()
    }

    /** A GPS fix two seconds after the last (the service asks for one a second). */
    fun moveTo(lat: Double, lng: Double) {
        // Each fix is 2000 ms after the previous one, so the first fix is at 2000 ms and the
        // second at 4000 ms. Timestamps keep rising, and elapsedRealtimeNanos is kept in step by
        // multiplying by 1,000,000.
        fixes += 2000
        // The shadow LocationManager hands the fix to the listeners registered for the GPS
        // provider.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER)
            .apply { latitude = lat; longitude = lng; time = fixes; elapsedRealtimeNanos = fixes * 1_000_000 })
        idle()
    }

    /** Binds the tracking service as Android would, to the one the test creates. */
    fun bindService(): BackgroundService {
        // create() runs onCreate, but the service is not started; openHome calls onStartCommand
        // itself later.
        val service = Robolectric.buildService(BackgroundService::class.java).create().get()
        // From now on, a bindService call for this component receives this instance's binder. It
        // has to be registered before any activity binds.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BackgroundService::class.java), service.onBind(null))
        return service
    }

    /** The map home with location granted at p and the tracking service bound and started. */
    fun openHome(p: LatLng): ActivityController<Guardian> {
        // Granting up front skips the permission request path that the first test covers.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, READ_CONTACTS, CALL_PHONE)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // Both switches are turned on so the app sees location as available on the GPS provider.
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Reports p before the service and the screen exist.
        moveTo(p.latitude, p.longitude)
        val service = bindService()
        // setup() takes Guardian through create, start, resume and visible, so it binds the
        // service and asks for it to be started.
        val home = Robolectric.buildActivity(Guardian::class.java).setup()
        // Robolectric only records started services. The recorded intent is handed to
        // onStartCommand here with startId 1, which also consumes it from the queue.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        idle()
        return home
    }

    /** An intent to the singleTask Guardian reaches the running one. */
    fun deliver(home: ActivityController<Guardian>, intent: Intent) {
        // An activity is paused before onNewIntent and resumed after it, so the running Guardian
        // gets the intent in the same order it would on a device.
        home.pause().newIntent(intent).resume()
        idle()
    }
}

/**
 * Uses Robolectric so that activities, services, providers and the system services used here run
 * on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class GuardianTripTest : GuardianFlows() {
    /** Phone contacts as the Contacts provider lists them. */
    class PhoneContacts : ContentProvider() {
        /**
         * Returning true marks the provider as ready to answer queries.
         */
        override fun onCreate() = true
        /**
         * Ignores the uri, projection, selection and sort order and always returns the same three
         * rows. Any hiding or filtering of contacts is therefore left to the contact screen. The
         * middle row has HAS_PHONE_NUMBER "0" and no number.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(Phone.HAS_PHONE_NUMBER, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_ID)).apply {
                addRow(arrayOf("1", "Meera", "+91 98000-33333", 0))
                addRow(arrayOf("0", "No Number", "", 0))
                addRow(arrayOf("1", "Ravi", "98000 22222", 0))
            }
        /**
         * Write operations are no-ops; the contact screen only needs to read.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** Phone verification through the FirebaseUI stand-in's screen. */
    private fun verifyPhone(slides: Activity, number: String) {
        // Tapping the phone field starts sign-in for a result on slides.
        slides.findViewById<View>(R.id.phone_number).performClick()
        // Pops that request so its intent can start the sign-in activity and be matched when the
        // result comes back.
        val request = shadowOf(slides).nextStartedActivityForResult
        // Builds the sign-in screen with the same intent it was started with.
        val signIn = Robolectric.buildActivity(PhoneSignInActivity::class.java, request.intent).setup().get()
        signIn.findViewById<EditText>(android.R.id.edit).setText(number)
        signIn.findViewById<View>(android.R.id.button1).performClick()
        // Returns the sign-in screen's result code and data to slides as if the screen had
        // finished.
        shadowOf(slides).receiveResult(request.intent, shadowOf(signIn).resultCode, shadowOf(signIn).resultIntent)
    }

    @Test
    fun newUserSignsUpAndOpensTheMapHome() {
        // Stores a push token before sign-up; the later wait for is_token_pushed depends on the
        // token being sent.
        prefs.edit().putString("push_token", "push-1").apply()
        val slides = Robolectric.buildActivity(GuardianSlides::class.java).setup().get()
        val root = slides.window.decorView
        // Pressing Next before verifying is refused with a toast.
        text(root, "Next")!!.performClick()
        assertEquals("Please verify your number first", ShadowToast.getTextOfLatestToast())
        verifyPhone(slides, "+91 98000-11111")
        assertEquals("verified", slides.findViewById<TextView>(R.id.verify).text.toString())
        // Only the digits are stored: "+91 98000-11111" becomes 919800011111.
        assertEquals("919800011111", prefs.getString("validated_number", ""))
        // The +91-prefixed entry sets country_enum. The number entered without a prefix in the
        // next test leaves it unset.
        assertEquals("100", prefs.getString("country_enum", ""))

        // The permissions slide asks, then passes once granted
        text(root, "Next")!!.performClick()
        // READ_CONTACTS is not granted yet, so this Next triggers the permission request.
        text(root, "Next")!!.performClick()
        assertEquals(READ_CONTACTS, shadowOf(slides).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(READ_CONTACTS, CALL_PHONE)
        // With both permissions granted, the same Next moves on to the form.
        text(root, "Next")!!.performClick()

        // The sign-up form: the name is required; a picked photo goes along
        slides.findViewById<View>(R.id.submit).performClick()
        // Submitting without a name is refused before any server call.
        assertEquals("Username is required", ShadowToast.getTextOfLatestToast())
        // The upload button starts a picker for a result on slides.
        slides.findViewById<View>(R.id.upload).performClick()
        val photo = File(app.cacheDir, "me.png")
        // Writes a real 40x40 PNG so the returned Uri points at a file that decodes.
        photo.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Returns the file as the picker's result with RESULT_OK.
        shadowOf(slides).receiveResult(shadowOf(slides).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        slides.findViewById<EditText>(R.id.username).setText("Asha")
        slides.findViewById<EditText>(R.id.email).setText("asha@example.com")
        slides.findViewById<View>(R.id.female).performClick()
        slides.findViewById<View>(R.id.submit).performClick()
        // signupdone only appears after the server has answered, so the test waits instead of
        // asserting straight away.
        waitFor("sign-up") { slides.findViewById<View>(R.id.signupdone).visibility == View.VISIBLE }
        // The server's user_id equals the validated number.
        assertEquals("919800011111 Asha", prefs.getString("user_id", "") + " " + prefs.getString("username", ""))
        assertTrue(prefs.getString("csrf_token", "")!!.isNotEmpty())
        // The token is sent on its own, after sign-up.
        waitFor("push token sent") { prefs.getBoolean("is_token_pushed", false) }
        text(root, "Finish")!!.performClick()
        // Finish writes this flag to the "default" preferences file, not to the default shared
        // preferences used above.
        assertTrue(app.getSharedPreferences("default", Context.MODE_PRIVATE).getBoolean("FIRST_TIME_GUARDIAN", false))

        // The map home asks for location first, then starts the tracking service
        bindService()
        // Builds the home from the intent that Finish started.
        val guardian = Robolectric.buildActivity(Guardian::class.java, started()).setup().get()
        shadowOf(app).clearStartedServices() // the service bound in onCreate is recorded as started too
        // Location has not been granted, so the home asks for it before anything else.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(guardian).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Grant result 0 is PackageManager.PERMISSION_GRANTED; the home starts the tracking
        // service only after it.
        guardian.onRequestPermissionsResult(0, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(0))
        assertEquals(BackgroundService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        // The default drawable is swapped out once the member's picture has loaded.
        waitFor("profile picture") { shadowOf(guardian.findViewById<ImageView>(R.id.user_image).drawable).createdFromResId != R.drawable.user_default }
        assertTrue(guardian.mMap!!.mapStyle != null)
        assertEquals("Where are you going", guardian.findViewById<TextView>(R.id.title_text).text.toString())
        assertEquals(R.drawable.ic_walking_opaque, shadowOf(guardian.findViewById<ImageView>(R.id.walking_button).drawable).createdFromResId)
        // Clicks each button in turn and pops the intent it starts, so opened follows the button
        // order.
        val opened = listOf(R.id.btn_instagram11, R.id.btn_device11, R.id.btn_sync11).map { guardian.findViewById<View>(it).performClick(); started() }
        assertEquals(listOf("Card.MainCard", "About.About", "WebViewActivity").map { "com.symeNix.sunny.shoolini.$it" }, opened.map { it.component!!.className })
        assertEquals("fromGuardian", opened[2].getStringExtra("fromGuardian"))
    }

    @Test
    fun cancelledVerificationBlocksTheSlideAndAnExistingMemberSignsInAgain() {
        // Registers the member on the server first, keeps the session, then clears preferences as
        // if the app were freshly installed.
        signUp("919800060606", "Dev")
        val session = prefs.getString("csrf_token", "")
        prefs.edit().clear().apply()
        // Permissions are granted beforehand, so the permission slide passes on one Next and only
        // two Next presses lead to the form.
        shadowOf(app).grantPermissions(READ_CONTACTS, CALL_PHONE)
        val slides = Robolectric.buildActivity(GuardianSlides::class.java).setup().get()
        val root = slides.window.decorView
        slides.findViewById<View>(R.id.phone_number).performClick()
        // A cancelled result carries no data.
        shadowOf(slides).receiveResult(shadowOf(slides).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Login canceled by User", ShadowToast.getTextOfLatestToast())
        text(root, "Next")!!.performClick()
        assertEquals("Please verify your number first", ShadowToast.getTextOfLatestToast())

        // The number has no + prefix, so no country_enum is stored.
        verifyPhone(slides, "9800060606")
        assertTrue(!prefs.contains("country_enum"))
        text(root, "Next")!!.performClick()
        text(root, "Next")!!.performClick()
        slides.findViewById<EditText>(R.id.username).setText("Dev")
        // Only a name is filled in; for an existing member this leads to sign-in rather than a new
        // account.
        slides.findViewById<View>(R.id.submit).performClick()
        waitFor("sign-in") { slides.findViewById<View>(R.id.signupdone).visibility == View.VISIBLE }
        assertEquals("Great Lets Go", ShadowToast.getTextOfLatestToast())
        // Signing in again returns the session token from the earlier sign-up.
        assertEquals(session, prefs.getString("csrf_token", ""))
        assertEquals("919800060606", prefs.getString("user_id", ""))
    }

    @Test
    fun searchesADestinationStartsATripWithTwoContactsAndEndsIt() {
        signUp("919800055555", "Karan")
        // Registers PhoneContacts under the contacts authority, so ContactActivity's queries are
        // answered with its rows.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        val home = openHome(LatLng(30.8634, 77.1197))
        val guardian = home.get()
        val map = guardian.mMap!!
        val title = guardian.findViewById<TextView>(R.id.title_text)
        val startTrip = guardian.findViewById<View>(R.id.start_trip)

        // Destination search through PlaceProviders
        guardian.findViewById<View>(R.id.srch_bar).performClick()
        // Builds the search screen from the intent the search bar started.
        val search = Robolectric.buildActivity(SearchActivity::class.java, started()).setup().get()
        search.findViewById<EditText>(R.id.search_field).setText("Solan")
        val results = search.findViewById<RecyclerView>(R.id.results_view)
        // Each poll advances the clock by 100 ms so delayed search work can run; it stops once
        // three places are listed.
        waitFor("places") { idleFor(100); results.childCount == 3 }
        (text(results, "Solan Bus Stand")!!.parent as View).performClick()
        // The place pick starts an intent for Guardian, which is delivered to the running home.
        deliver(home, started())
        waitFor("destination picked") { startTrip.isEnabled }
        assertEquals("Solan Bus Stand", title.text.toString())
        // The camera centres on the picked place.
        assertEquals(LatLng(30.9045, 77.0967), map.cameraPosition.target)

        // Dragging the map picks the pin's spot instead
        map.onCameraMoveStartedListener.onCameraMoveStarted(REASON_GESTURE)
        // A gesture-started camera move replaces the destination with "Go to pin" and disables
        // starting until the camera settles.
        assertTrue(title.text.toString() == "Go to pin" && !startTrip.isEnabled)
        // The spot where the camera settles becomes the destination.
        map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(30.9084, 77.0999)))
        waitFor("pin dropped") { startTrip.isEnabled }
        // Each transport button stores its own transport_mode value. The last one clicked is
        // bussing, so the route below is by bus.
        for ((id, mode) in listOf(R.id.driving_button to 6, R.id.walking_button to 4, R.id.bussing_button to 5)) {
            guardian.findViewById<View>(id).performClick()
            assertEquals(mode, prefs.getInt("transport_mode", 0))
        }

        // Starting a trip: the route by bus, then two picked contacts
        startTrip.performClick()
        // The contact screen starts only after the route has come back.
        waitFor("route") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("13 mins", prefs.getString("duration", ""))
        // duration_long is in seconds, so it is multiplied by 1000 before being added to now.
        val arrival = System.currentTimeMillis() + 1000 * prefs.getString("duration_long", "")!!.toLong()
        // Accepts either this minute or the one before, in case the clock crossed a minute between
        // the app and the test. For example, the app at 10:12:59.9 plus 13 minutes gives "10:25",
        // while the test at 10:13:00.1 gives "10:26", and 60 s earlier gives "10:25" again.
        assertTrue(prefs.getString("arrival_time", "") in listOf(0, 60_000).map { SimpleDateFormat("h:mm a", Locale.US).format(arrival - it) })
        // target_lat is the dropped pin's latitude, not the searched place's.
        assertEquals("30.9084", prefs.getString("target_lat", ""))
        val contacts = Robolectric.buildActivity(ContactActivity::class.java, started()).setup().get()
        val screen = contacts.window.decorView
        // The row with no phone number is not listed.
        assertNull(text(screen, "No Number"))
        val searchItem = contacts.findViewById<Toolbar>(R.id.ma_tool).menu.findItem(R.id.search_contacts)
        // The search field only exists once the menu item is expanded.
        searchItem.expandActionView()
        (searchItem.actionView as SearchView).setQuery("rav", false)
        // Gives the filter 100 ms to apply.
        idleFor(100)
        assertNull(text(screen, "Meera"))
        text(screen, "Ravi")!!.performClick()
        // Collapsing the search brings the full list back, so the second contact can be picked.
        searchItem.collapseActionView()
        idleFor(100)
        text(screen, "Meera")!!.performClick()
        idleFor(100)
        // Contacts are listed in the order they were picked, joined with ", ".
        assertEquals("Ravi, Meera", contacts.findViewById<TextView>(R.id.friend_list).text.toString())
        assertEquals(2, contacts.findViewById<RecyclerView>(R.id.show_contact_user).adapter!!.itemCount)
        text(screen, "Start trip with these guardians")!!.performClick()
        // trip_id is stored only after the server has started the trip.
        waitFor("trip started") { prefs.getString("trip_id", "") != "" }
        assertTrue(prefs.getString("route_created_at", "")!!.isNotEmpty())

        // Navigation mode: arrival bar, markers, alarm, guardian bubbles
        deliver(home, started())
        // Confirms the dialog that the delivered trip intent opens.
        clickDialogButton(BUTTON_POSITIVE)
        assertEquals(1, prefs.getInt("current_mode", 0))
        assertEquals(prefs.getString("arrival_time", "") + " arrival", guardian.findViewById<TextView>(R.id.top_text).text.toString())
        // Two markers are on the map.
        assertEquals(2, map.markers.size)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Exactly one alarm is scheduled while the trip runs.
        assertEquals(1, alarms.scheduledAlarms.size)
        val bubbles = guardian.findViewById<ViewGroup>(R.id.companion_holder)
        // The bubbles arrive after the screen has opened, so the test waits until there is one for
        // each of the two guardians.
        waitFor("guardian bubbles") { bubbles.childCount == 2 }
        bubbles.getChildAt(0).performClick()
        // The negative button of the bubble's dialog starts an SMS.
        clickDialogButton(BUTTON_NEGATIVE)
        // substring(2) drops the first two characters of the stored number; for example,
        // 919800022222 becomes 9800022222.
        assertEquals("sms:" + (bubbles.getChildAt(0).tag as JSONObject).getString("phone_number").substring(2), started().data.toString())

        // Ending the trip
        shadowOf(guardian).clickMenuItem(R.id.end_trip)
        // Confirms ending the trip.
        clickDialogButton(BUTTON_POSITIVE)
        // The trip keys are removed after the server answers, so the test waits for them.
        waitFor("trip ended") { !prefs.contains("trip_id") }
        assertTrue(!prefs.contains("slug") && !prefs.contains("route_created_at") && !prefs.getBoolean("alarmSet", true))
        // Ending the trip cancels the alarm scheduled at the start.
        assertEquals(0, alarms.scheduledAlarms.size)
        assertEquals(0, prefs.getInt("current_mode", -1))
        // The picked contacts now head the list
        assertTrue(text(Robolectric.buildActivity(ContactActivity::class.java).setup().get().window.decorView, "Recent") != null)
    }

    @Test
    fun theSameContactTwiceIsOneInASet() {
        // Equal names differing in case and numbers differing in spacing collapse to a single
        // entry. This shows that Contact's equals and hashCode agree on this pair.
        assertEquals(1, hashSetOf(Contact("Ravi", "98000 22222"), Contact("ravi", "9800022222")).size)
    }
}
