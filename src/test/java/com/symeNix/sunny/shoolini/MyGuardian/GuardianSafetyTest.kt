/*
 * Robolectric tests of the MyGuardian safety flows: following a trip, are-you-OK prompts, nervous
 * and emergency statuses, a guardian watching a trip, fall detection, and service polling and
 * teardown. The class inherits helpers from GuardianFlows (signUp, startTrip, openHome, moveTo,
 * deliver, ask, waitFor, started, nothingStarted and others). Most tests sign up, start a trip
 * from a to b and open the Guardian home. They then feed in locations, broadcasts,
 * activity-recognition results, sensor events or pushes. Each result is checked on the started
 * intents, the dialogs, the shared preferences and the server records read back through ask.
 */
package com.symeNix.sunny.shoolini.MyGuardian

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.location.LocationManager
import android.os.Message
import android.os.Messenger
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.view.View
import android.widget.TextView
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.DetectedActivity.Companion.ON_FOOT
import com.google.android.gms.location.DetectedActivity.Companion.RUNNING
import com.google.android.gms.location.DetectedActivity.Companion.STILL
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import com.symeNix.sunny.shoolini.MyGuardian.Activity.DropReceiver
import com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian
import com.symeNix.sunny.shoolini.MyGuardian.Activity.LocationIntent
import com.symeNix.sunny.shoolini.MyGuardian.Utils.BackgroundService
import com.symeNix.sunny.shoolini.MyGuardian.Utils.Guardian.AlarmTrigger
import com.symeNix.sunny.shoolini.Notification.FirebaseNotificationService
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GuardianSafetyTest : GuardianFlows() {
    /**
     * The trip's start point; b is its destination.
     */
    private val a = LatLng(30.8634, 77.1197)
    private val b = LatLng(30.9045, 77.0967)

    /**
     * Fetches the server's history for the trip_id held in preferences.
     */
    private fun history() = ask("history", prefs.getString("trip_id", ""))

    /**
     * Lists the "type" of each entry in the history's nervous array, in server order.
     */
    private fun nervous() = history().getJSONArray("nervous").let { n -> (0 until n.length()).map { n.getJSONObject(it).getString("type") } }

    /**
     * Reads the server status of the session for the stored user_id.
     */
    private fun serverStatus() = ask("sessionData", prefs.getString("user_id", "")).getString("status")

    /**
     * Asserts that the next started intent is the are-you-OK request, marked with extra areYouOk
     * "ping".
     */
    private fun askedIfOk() = assertEquals("ping", started().getStringExtra("areYouOk"))

    /** The are-you-OK countdown is up; tapping the circle cancels it. */
    private fun countdownThenTapOk() {
        val countdown = ShadowDialog.getLatestDialog()
        // The countdown is recognised by its progress view.
        assertTrue(countdown.isShowing && countdown.findViewById<View>(R.id.areYouOk_progress) != null)
        countdown.findViewById<View>(R.id.areYouOk).performClick()
        assertTrue(!countdown.isShowing)
    }

    /** Navigation mode as ContactActivity opens it for a trip from a to b; the shake dialog is left unticked. */
    private fun onATrip(number: String): ActivityController<Guardian> {
        signUp(number, "Walker")
        startTrip(a, b)
        val home = openHome(a)
        // Mode 1 opens navigation mode together with the shake dialog, which each caller has to
        // answer next.
        deliver(home, Intent(app, Guardian::class.java).putExtra("mode", 1))
        return home
    }

    /** Activity recognition reports, as Play services would, to the LocationIntent service it names. */
    private fun recognise(vararg activities: DetectedActivity) {
        // Results go to the app the way Play services sends them, as a service start.
        ActivityRecognition.ActivityRecognitionApi.deliver(app, ActivityRecognitionResult(activities.toList(), 0, 0))
        // Discards started services until it finds the one aimed at LocationIntent. It throws if
        // the queue runs out first.
        val recognised = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == LocationIntent::class.java.name }
        // Runs the service's handleIntent on this thread, so its effects can be checked straight
        // after.
        Robolectric.buildIntentService(LocationIntent::class.java, recognised).create().handleIntent()
    }

    private fun navItem(home: ActivityController<Guardian>, id: Int) {
        // Clicks the item and then lets the looper run the click's handlers.
        home.get().findViewById<View>(id).performClick()
        idle()
    }

    /** A MyGuardian push as FirebaseNotificationService hands it to the open Guardian. */
    private fun push(home: ActivityController<Guardian>, type: String, trip: String) {
        // Builds a data-only push carrying a MyGuardian payload, push_type and trip_id.
        Robolectric.buildService(FirebaseNotificationService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf(
            "data" to "{\"type\":\"myGuardian\"}", "alert" to "Watch my trip", "push_type" to type, "trip_id" to trip)))
        // The service starts an activity for the push, and that intent is handed to the open home.
        deliver(home, started())
    }

    @Test
    fun tracksTheTripAsksIfOkOffRouteOnceAndEndsItOnArrival() {
        signUp("919800044444", "Tara")
        startTrip(a, b)
        val home = openHome(a)
        // 0.00002° of latitude is about 2.2 m (1° ≈ 111 km), under the 4 m threshold, so no step
        // is posted.
        moveTo(a.latitude + 0.00002, a.longitude)
        assertEquals(0, history().getJSONArray("trip_steps").length())
        // About 0.0041° north of a, roughly 450 m, so one step is posted.
        moveTo(30.8675, 77.1174)
        waitFor("a move over 4 m posted") { history().getJSONArray("trip_steps").length() == 1 }
        // Still inside the route corridor, so nothing is started.
        nothingStarted()

        // Leaving the route corridor asks once per deviation
        moveTo(30.84, 77.15)
        // The first fix off the route starts the are-you-OK request.
        val areYouOk = started()
        assertEquals("ping", areYouOk.getStringExtra("areYouOk"))
        // A second fix in the same deviation starts nothing.
        moveTo(30.839, 77.151)
        nothingStarted()
        deliver(home, areYouOk)
        countdownThenTapOk()
        // Going back onto the route ends the deviation, so leaving it again asks once more.
        moveTo(30.88, 77.11)
        moveTo(30.84, 77.15)
        askedIfOk()

        // Arrival within pref_range ends the trip
        moveTo(b.latitude + 0.0001, b.longitude)
        // Ending the trip happens asynchronously, so the test polls for the start.
        waitFor("trip ended") { shadowOf(app).peekNextStartedActivity() != null }
        val arrived = started()
        // Ending the trip removes trip_id and slug from preferences, and the arrival intent
        // carries "display".
        assertTrue(!prefs.contains("trip_id") && !prefs.contains("slug") && arrived.hasExtra("display"))
        deliver(home, arrived)
        dialogShows(R.string.arrival)
        clickDialogButton(BUTTON_POSITIVE)
        // Once the arrival dialog is confirmed, the search bar is shown again.
        assertTrue(home.get().findViewById<View>(R.id.srch_bar).isShown)
    }

    @Test
    fun headsetRunningAndTheTripAlarmAskIfOkAndTheTimeoutAlertsUntilSafe() {
        // The headset starts out plugged in, so the broadcast below reports a change to unplugged.
        app.getSystemService(AudioManager::class.java).isWiredHeadsetOn = true
        val home = onATrip("919800066666")
        clickDialogButton(BUTTON_POSITIVE)
        // state 0 reports the headset unplugged, and that asks if the user is OK.
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        idle()
        askedIfOk()
        // A report that holds ON_FOOT 95 and RUNNING 90 asks.
        recognise(DetectedActivity(ON_FOOT, 95), DetectedActivity(RUNNING, 90))
        askedIfOk()
        // A RUNNING 90 report straight after that one starts nothing.
        recognise(DetectedActivity(RUNNING, 90))
        nothingStarted()

        // The trip alarm, left to run out
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().operation!!.send()
        idle()
        deliver(home, started())
        val countdown = ShadowDialog.getLatestDialog()
        // Step is zero, so the countdown closes by itself while the test waits, up to 20 s of real
        // time, without a tap.
        idleUntil("the countdown", 20_000) { !countdown.isShowing }
        // An unanswered countdown moves to mode 2 and the triggered-alert status.
        assertEquals(2, prefs.getInt("current_mode", 0))
        assertEquals("status_triggered_alert", prefs.getString("user_status", ""))
        waitFor("alert reported") { serverStatus() == "requestOk" && "triggered_alert" in nervous() }
        val safe = home.get().findViewById<BottomNavigationView>(R.id.custom_nav).menu.findItem(R.id.nav_police)
        waitFor("alert colours") { safe.title == "I am safe now" }

        navItem(home, R.id.nav_police)
        clickDialogButton(BUTTON_POSITIVE)
        // Confirming "safe" goes back to mode 1 and the normal status.
        assertEquals(1, prefs.getInt("current_mode", 0))
        assertEquals("status_normal", prefs.getString("user_status", ""))
        waitFor("safe reported") { serverStatus() == "ok" && "normal" in nervous() }
    }

    @Test
    fun plugInLowConfidenceRunningAndTheWanderAlarmDoNotAsk() {
        app.getSystemService(AudioManager::class.java).isWiredHeadsetOn = true
        val home = onATrip("919800020202")
        clickDialogButton(BUTTON_POSITIVE)
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        recognise(DetectedActivity(RUNNING, 60))
        recognise(DetectedActivity(ON_FOOT, 90), DetectedActivity(STILL, 10))
        idle()
        nothingStarted()
        // With route_mode set to 8, the alarm below shows a dialog that has no are-you-OK circle.
        prefs.edit().putInt("route_mode", 8).apply()
        deliver(home, Intent(app, Guardian::class.java).putExtra("alarmReceived", true))
        assertNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.areYouOk))
    }

    @Test
    fun scaredSetsAHalfHourNervousStatusAndEmergencyCallsThePolice() {
        signUp("919800099999", "Isha")
        // Stored as the police number, which the emergency call below dials as tel:100.
        prefs.edit().putString("country_enum", "100").apply()
        startTrip(a, b)
        val home = openHome(a)
        navItem(home, R.id.nav_scared)
        dialogShows(R.string.alert_dialog)
        clickDialogButton(BUTTON_POSITIVE)
        assertEquals("status_nervous", prefs.getString("user_status", ""))
        waitFor("nervous reported") { serverStatus() == "request" && "nervous" in nervous() }
        // Feeling scared schedules one alarm, aimed at AlarmTrigger.
        val reset = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmTrigger::class.java.name, shadowOf(reset.operation).savedIntent.component!!.className)
        // It is due half an hour from now, give or take one minute.
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR.toDouble(), (reset.triggerAtTime - System.currentTimeMillis()).toDouble(), 60_000.0)
        // Firing it early puts the status back to normal.
        reset.operation!!.send()
        idle()
        assertEquals("status_normal", prefs.getString("user_status", ""))

        navItem(home, R.id.nav_police)
        clickDialogButton(BUTTON_POSITIVE)
        val call = started()
        assertEquals(Intent.ACTION_CALL + " tel:100", "${call.action} ${call.data}")
        // An emergency sets mode 2 and the emergency status as well as placing the call.
        assertEquals(2, prefs.getInt("current_mode", 0))
        assertEquals("status_emergency", prefs.getString("user_status", ""))
        waitFor("emergency reported") { "emergency" in nervous() }
    }

    @Test
    fun withoutATripOrPoliceNumberScaredAndEmergencyOnlyAlertTheGuardians() {
        signUp("919800050505", "Lata")
        val home = openHome(a)
        navItem(home, R.id.nav_scared)
        // Without a trip the scared action shows a different dialog text.
        dialogShows(R.string.alert_dialog_thanks)
        clickDialogButton(BUTTON_POSITIVE)
        waitFor("nervous without a trip") { serverStatus() == "request" }
        navItem(home, R.id.nav_police)
        dialogShows(R.string.emergency_dialog_alt)
        dialogShows(R.string.call_alt)
        clickDialogButton(BUTTON_POSITIVE)
        // With no country_enum stored, no call starts, but the mode and status still change.
        nothingStarted()
        assertEquals(2, prefs.getInt("current_mode", 0))
        assertEquals("status_emergency", prefs.getString("user_status", ""))
    }

    @Test
    fun aGuardianAcceptsWatchesTheTripLiveAndStopsWatching() {
        signUp("919800088888", "Bela")
        signUp("919800077777", "Asha")
        // The guardian is passed as the number and the name joined by "&".
        startTrip(a, b, "919800088888&Bela")
        val trip = prefs.getString("trip_id", "")!!
        val slug = prefs.getString("slug", "")!!
        // Posts a position for the walker straight to the server, as the walker's phone would.
        val walk = { lat: String, lng: String -> ask("insert", trip, lat, lng, "919800077777", "919800077777", "Asha", "status_normal") }
        walk("30.8640", "77.1190")
        walk("30.8660", "77.1180")

        // The guardian's phone: the session poll brings the trip to watch
        prefs.edit().clear().apply()
        signUp("919800088888", "Bela")
        val home = openHome(LatLng(30.86, 77.12))
        val guardian = home.get()
        waitFor("session poll") { prefs.getInt("guardian_count", 0) == 1 }
        push(home, "WATCH_REQUEST", trip)
        clickDialogButton(BUTTON_POSITIVE)
        // is_accepted 1 marks an accepted watch, and the declined case below expects 2.
        waitFor("accepted") { ask("watchers", trip).getJSONArray("contacts").getJSONObject(0).getInt("is_accepted") == 1 }

        shadowOf(guardian).clickMenuItem(R.id.view_guardians)
        idle()
        // Mode 3 is the watching view.
        assertEquals(3, prefs.getInt("current_mode", 0))
        assertEquals("Call $slug", guardian.findViewById<TextView>(R.id.call_companion).text.toString())
        assertEquals("10:00 AM arrival", guardian.findViewById<TextView>(R.id.top_text_guardian).text.toString())
        val map = guardian.mMap!!
        // The two walked points, drawn as a polyline and markers, add up to three markers.
        waitFor("walked route") { map.polylines.isNotEmpty() && map.markers.size == 3 }
        walk("30.8700", "77.1160")
        // The position "30.8700" is parsed to 30.87.
        waitFor("live position") { map.markers.any { it.title == "Current location" && it.position == LatLng(30.87, 77.116) } }
        guardian.findViewById<View>(R.id.call_companion).performClick()
        assertEquals("tel:919800077777", started().data.toString())
        shadowOf(guardian).clickMenuItem(R.id.cancel_guardian)
        idle()
        // A default of -1 tells a stored 0 apart from a missing key.
        assertEquals(0, prefs.getInt("current_mode", -1))
    }

    @Test
    fun aDeclinedWatchRequestIsMarkedRejectedAndOtherPushesOnlyShow() {
        signUp("919800030303", "Vik")
        signUp("919800040404", "Zoya")
        startTrip(a, b, "919800030303&Vik")
        val trip = prefs.getString("trip_id", "")!!
        prefs.edit().clear().apply()
        signUp("919800030303", "Vik")
        val home = openHome(a)
        push(home, "message", trip)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // A plain "message" push shows with its positive button hidden and a "Dismiss" neutral
        // button.
        assertTrue(dialog.getButton(BUTTON_POSITIVE).visibility == View.GONE && dialog.getButton(BUTTON_NEUTRAL).text == "Dismiss")
        push(home, "WATCH_REQUEST", trip)
        clickDialogButton(BUTTON_NEGATIVE)
        waitFor("rejected") { ask("watchers", trip).getJSONArray("contacts").getJSONObject(0).getInt("is_accepted") == 2 }
    }

    @Test
    fun theShakeDialogStartsFallDetectionAndAFallAsksIfOk() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // Registered before Guardian opens, so Guardian can find an accelerometer.
        sensors.addSensor(accelerometer)
        val home = onATrip("919800010101")
        // Ticks the shake box in the dialog left open by onATrip.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.shake_check).performClick()
        clickDialogButton(BUTTON_POSITIVE)
        assertTrue(prefs.getBoolean("SHAKE_ENABLE", false) && sensors.hasListener(home.get()))

        // A 50-sample window with one reading under 2 m/s² is a fall
        val window = { fallAt: Int ->
            for (i in 1..49) sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, if (i == fallAt) 1.2f else 9.8f)).build())
        }
        window(10)
        assertEquals("Fall detected Guardian 10", ShadowToast.getTextOfLatestToast())
        countdownThenTapOk()

        // In the background a notification asks instead
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(ActivityManager.RunningAppProcessInfo()
            .apply { pkgList = arrayOf(app.packageName); importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }))
        window(20)
        // The background path posts notification id 100, and its content intent opens the
        // countdown.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(100)
        deliver(home, shadowOf(notification.contentIntent).savedIntent)
        countdownThenTapOk()
    }

    @Test
    fun aDropReceiverAsksOnlyAfterFallingSamples() {
        // Drives a DropReceiver directly, outside any activity.
        val drop = DropReceiver(app, DropReceiver.MEDIUM_SENSITIVITY)
        val sample = { z: Float -> drop.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), floatArrayOf(0f, 0f, z)).build()) }
        // Ten readings at normal gravity start nothing.
        repeat(10) { sample(9.8f) }
        nothingStarted()
        repeat(2) { sample(1.2f) }
        askedIfOk()
    }

    @Test
    fun theWalkedRouteIsDrawnWholeWhenTheMapIsRedrawn() {
        val home = onATrip("919800012121")
        // The trip start plus these two fixes makes three points.
        moveTo(30.8675, 77.1174)
        moveTo(30.87, 77.116)
        // Delivering mode 1 again redraws the map, and the whole walked route has to come back as
        // one three-point polyline.
        deliver(home, Intent(app, Guardian::class.java).putExtra("mode", 1))
        assertTrue(home.get().mMap!!.polylines.any { it.options.points.size == 3 })
    }

    @Test
    fun aSecondStartPollingMessageLeavesOnePollThatStops() {
        val messenger = Messenger(bindService().onBind(null))
        // Finds live threads named "Timer-", the default names given by java.util.Timer.
        val timers = { Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }.toSet() }
        // The snapshot leaves out timers that existed before the messages.
        val before = timers()
        // Sends what 7 twice, then what 8.
        for (what in listOf(7, 7, 8)) messenger.send(Message.obtain(null, what))
        idle()
        // Passes only once every timer started after the snapshot has ended.
        waitFor("polls stopped") { (timers() - before).isEmpty() }
    }

    @Test
    fun aDestroyedTrackingServiceGetsNoMoreUpdates() {
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // The provider is enabled so the service has something to subscribe to.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val service = Robolectric.buildService(BackgroundService::class.java).create().startCommand(0, 1)
        idle()
        service.destroy()
        // Destroying the service leaves no location listener registered.
        assertTrue(locations.locationUpdateListeners.isEmpty())
        // A recognition result delivered after destroy returns null.
        assertNull(ActivityRecognition.ActivityRecognitionApi.deliver(app, ActivityRecognitionResult(listOf(DetectedActivity(RUNNING, 90)), 0, 0)))
    }
}
