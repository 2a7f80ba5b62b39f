/*
 * Builds and shows the app's dialogs for ending a trip, answering watch requests, choosing an
 * active guardian, raising nervous or emergency alerts, a 15-second "are you okay" countdown and
 * permission prompts. Each public method builds its own dialog from a shared preferences store and
 * the given context. The button handlers send requests through TaskManager, passing the stored
 * csrf_token, an action name and optional callback, then the request values to execute. They also
 * switch the map state through the passed Mode object and record a user_status value. Many
 * handlers cast the context or its application context, so callers must pass the matching
 * Activity, and the application must be a Guardian.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Utils

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Vibrator
import android.preference.PreferenceManager
import android.util.Log
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.mikhaellopez.circularprogressbar.CircularProgressBar
import com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian as GuardianActivity
import com.symeNix.sunny.shoolini.MyGuardian.Contacts.ContactActivity
import com.symeNix.sunny.shoolini.R

import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

/**
 * Holds no state between dialogs except the countdown counter, so one instance can serve many
 * calls; context must be an Activity because each dialog is shown on it.
 */
class General(val context: Context) {
    /**
     * Default shared preferences are the single source of trip_id, slug, route_created_at,
     * csrf_token, user_id, validated_number, country_enum and active_guardian; every handler reads
     * them again at click time, not when the dialog was built.
     */
    var prefManger: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Seconds remaining in the checkIfUserOk countdown; one field per instance, so a second call
     * resets the value that an already running timer also reads and decrements.
     */
    private var secondsLeft:Int = 0

    /**
     * With confirm true, nothing changes until the user taps Yes, which first turns off
     * SHAKE_ENABLE and then ends the trip; with confirm false the server call starts at once and
     * SHAKE_ENABLE is left as it was. Both paths pass force as false.
     */
    fun endCurrentTrip(confirm: Boolean,mode: Mode) {
        if (confirm) {
            val dialog = AlertDialog.Builder(context)
            dialog.setMessage("Are you sure you want to end your trip?")
            dialog.setTitle("MyGuardian")
            // SHAKE_ENABLE is cleared before the request, so it stays off even if the server call
            // later fails.
            dialog.setPositiveButton("Yes") { _, _ ->
                prefManger.edit().putBoolean("SHAKE_ENABLE",false).apply()
                endTripOnServer(mode,false)
            }
            dialog.setNegativeButton("Cancel") { _, _ -> }
            val alertDialog = dialog.create()
            alertDialog.show()
        } else {
            endTripOnServer(mode,false)
        }
    }

    /**
     * This end the trip in database using data
     * from SharedPref
     *
     * @param mode - Mode of the map
     * @param force - if force end the trip
     */
    fun endTripOnServer(mode: Mode,force:Boolean) {
        // The progress dialog blocks the screen until the callback cancels it, on both success and
        // null result.
        val proDialog = ProgressDialog.show(context, "Please Wait...", "Ending your trip...")
        // The "end" request is executed with the stored trip_id (empty if none) and force as the
        // text "true" or "false"; the callback runs with the raw response.
        TaskManager(prefManger.getString("csrf_token","") ?: "", "end", object : AsyncCallback {
            override fun onTaskCompleted(result: String?) {
                proDialog.cancel()
                // A null result means the request failed, so no local trip data is touched and the
                // user can try again.
                if (result == null) {
                    Toast.makeText(context, "Unable to end trip please try again", Toast.LENGTH_LONG).show()
                } else {
                    // Local trip keys are removed before the map reset, so later checks of trip_id
                    // and slug (showAlert, imOkDoke) see no active trip.
                    val editor = prefManger.edit()
                    editor.remove("trip_id")
                    editor.remove("slug")
                    editor.remove("route_created_at")
                    editor.apply()
                    (context.applicationContext as Guardian).cancelAlarm()
                    (context.applicationContext as Guardian).unregisterTriggers()
                    // The `as` cast smart-casts context to the Guardian activity for the next
                    // calls, so this path needs that activity; clearMap is skipped while the map
                    // is not yet ready.
                    if ((context as GuardianActivity).mMap != null) {
                        context.clearMap()
                    }
                    context.clearWalkingRoute()
                    // The map state returns to normal even if the response body below cannot be
                    // parsed, since parsing happens last inside its own try.
                    mode.normalMode()
                    try {
                        // Parsing only logs the returned trip_id when "error" is false; a
                        // malformed body is caught and printed without affecting the steps above.
                        val jsonObj = JSONObject(result)
                        if (!jsonObj.getBoolean("error"))
                            Log.e("The response => ", jsonObj.getString("trip_id"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }).execute(prefManger.getString("trip_id", ""),force.toString())
    }

    /**
     *  Uses to show the push notifications
     *
     * @param pushType - Type of the message
     * @param alert - Notification message
     *
     *
     */
    fun showPushNotification(alert: String, pushType: String,tripId:String) {
        // Builds the message as a padded TextView instead of setMessage so its size and line
        // spacing can be set.
        val dialog = AlertDialog.Builder(context)
        val alertError = TextView(context)
        alertError.text = alert
        alertError.textSize = 14f
        alertError.setLineSpacing(0f, 1.2f)
        // 10 dp becomes pixels for the padding; at density 2.0 that is (10 × 2.0 + 0.5) → 20 px.
        val px = dpToPx(10)
        alertError.setPadding(px, px, px, px)
        dialog.setTitle("symeNix Guardian Notification")
        dialog.setView(alertError)
        // Only a WATCH_REQUEST gets Yes and No buttons that answer the server; any other push type
        // gets a single Dismiss button that does nothing else.
        if (pushType == "WATCH_REQUEST") {
            dialog.setPositiveButton("Yes") { _, _ ->
                val task = TaskManager(prefManger.getString("csrf_token","") ?: "", "accepted", object : AsyncCallback {
                    override fun onTaskCompleted(result: String?) {
                        try {
                            Log.e("THE RESPONSE HERE =>", result ?: "")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
                // The stored number is stripped to digits before sending, so "+1 (555) 010"
                // becomes "1555010"; it is sent with the tripId from the push.
                task.execute((prefManger.getString("validated_number","") ?: "").replace("[^0-9]".toRegex(),""),tripId)
            }
            dialog.setNegativeButton("No") { _, _ ->
                Log.d("Request denied by user", "yes")
                val task = TaskManager(prefManger.getString("csrf_token","") ?: "", "rejected", object : AsyncCallback {
                    override fun onTaskCompleted(result: String?) {
                        try {
                            Log.e("THE RESPONSE HERE =>", result ?: "")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
                // Same digit-only number and trip id as Yes, but with the "rejected" action; the
                // response is only logged.
                task.execute((prefManger.getString("validated_number","") ?: "").replace("[^0-9]".toRegex(),""),tripId)
            }
        } else {
            dialog.setNeutralButton("Dismiss") { _, _ -> }
        }
        val alertDialog = dialog.create()
        alertDialog.show()
    }

    /**
     * Dp to Pixel for the dialog boxes
     */
    private fun dpToPx(dp: Int): Int {
        // Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating.
        val r = context.resources
        return (dp * r.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Shows the current active guardians in a list
     */
    fun showGuardians() {
        // A Mode object is made here, so the guardian view is switched on a fresh Mode, not on one
        // passed in by the caller.
        val mode = Mode(context)
        val items = ArrayList<String>()
        try {
            // Reads the "guardian" array from the stored active_guardian JSON; a missing or empty
            // preference makes JSONObject throw, which lands in the outer catch and shows the
            // error toast.
            val guardians = JSONObject(prefManger.getString("active_guardian", "") ?: "")
                    .getJSONArray("guardian")
            for (i in 0 until guardians.length()) {
                items.add(guardians.getJSONObject(i).getString("guardian_name"))
            }
            // An empty array returns silently with no dialog and no toast.
            if (items.size < 1) {
                return
            } else if (items.size == 1) {
                // With exactly one guardian no list is shown: the app accepts that guardian's trip
                // and enters guardian mode directly. If anything throws here, control falls
                // through to the list dialog below.
                try {
                    val task = TaskManager(prefManger.getString("csrf_token","") ?: "", "accepted", object : AsyncCallback{
                        override fun onTaskCompleted(result: String?) {
                        }
                    })
                    // The accept request carries the digit-only number, the guardian's trip_id and
                    // id; its callback ignores the result.
                    task.execute((prefManger.getString("validated_number","") ?: "").replace("[^0-9]".toRegex(),""),guardians.getJSONObject(0).getString("trip_id"), guardians.getJSONObject(0).getString("id"))
                    mode.guardianMode(items[0], guardians.getJSONObject(0))
                    return
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            // Several guardians, or the single one failed: let the user pick from a list
            val alert = AlertDialog.Builder(context)
            // The list dialog also serves the single-guardian case when that path threw, so it can
            // show a one-item list.
            val layout = LinearLayout(context)
            val listView = ListView(context)
            layout.addView(listView)
            listView.minimumHeight = 60
            listView.setPadding(0, 20, 0, 20)
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            listView.layoutParams = layoutParams
            listView.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, items)
            alert.setView(layout)
            alert.setTitle("Current Guardians")
            alert.setNegativeButton("Cancel") { _, _ -> Log.e("Table diappera", "yes") }
            val alertDialog = alert.create()
            alertDialog.show()
            // The listener is attached after show(), which is fine because taps can only come
            // later; position indexes both items and guardians, which were filled in the same
            // order.
            listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                try {
                    val task = TaskManager(prefManger.getString("csrf_token","") ?: "", "accepted", object : AsyncCallback {
                        override fun onTaskCompleted(result: String?) {
                        }
                    })
                    task.execute((prefManger.getString("validated_number","") ?: "").replace("[^0-9]".toRegex(),""),guardians.getJSONObject(position).getString("trip_id"), guardians.getJSONObject(position).getString("id"))
                    mode.guardianMode(items[position], guardians.getJSONObject(position))

                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Dismiss runs even when accepting or switching mode threw, so a failed pick still
                // closes the list.
                alertDialog.dismiss()
            }
        } catch (e: Exception) {
            // Any parse failure of the stored guardians, including a missing key or field, ends
            // here with the contact retrieval toast.
            Toast.makeText(context, R.string.contact_retrieve_error, Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }

    /**
     * Pop for the Alert in Navigation
     * or on any other screen
     *
     * @param mode - Mode of the map
     */
    fun showAlert(mode: Mode) {
        // The dialog text and buttons depend on whether a trip is active, checked by an empty
        // trip_id.
        val alert = AlertDialog.Builder(context)
        val alertError = TextView(context)
        // No active trip shows the "thanks" text; an active trip shows the alert text.
        if (prefManger.getString("trip_id","") == "") {
            alertError.text = context.resources.getString(R.string.alert_dialog_thanks)
        } else {
            alertError.text = context.resources.getString(R.string.alert_dialog)
        }
        alertError.textSize = 16f
        alertError.setLineSpacing(0f, 1.2f)
        val px = dpToPixel(20)
        alertError.setPadding(px, px, px, px)
        alert.setView(alertError)
        // Without an active trip only Yes is offered, with no Cancel button; its actions are the
        // same as the active-trip branch.
        if (prefManger.getString("trip_id","") == "") {
            alert.setPositiveButton("Yes") { _, _ ->
                val task = TaskManager(prefManger.getString("csrf_token", "") ?: "", "connect", null)
                // trip_id defaults to "0" here, so the "connect" request is sent even when no trip
                // is stored.
                task.execute(prefManger.getString("trip_id","0"),"request",prefManger.getString("user_id",""))
                prefManger.edit().putString("user_status", "status_nervous").apply()
                (context.applicationContext as Guardian).setAlarmTimeOut()
                // The location report is skipped when the application has no known location; the
                // status and alarm timeout above are still set.
                if ((context.applicationContext as Guardian).myLocation != null) {
                    val tasks = TaskManager(prefManger.getString("csrf_token", "") ?: "", "nervous", null)
                    val loc = (context.applicationContext as Guardian).myLocation!!
                    tasks.execute("nervous",
                            loc.latitude.toString(),
                            loc.longitude.toString(),
                            prefManger.getString("trip_id","0")
                    )
                }
            }
        } else {
            // With an active trip, Yes sends the same connect, alarm and location updates as
            // above, and a Cancel button is added.
            alert.setPositiveButton("Yes") { _, _ ->
                val task = TaskManager(prefManger.getString("csrf_token","") ?: "", "connect", null)
                task.execute(prefManger.getString("trip_id","0"),"request",prefManger.getString("user_id",""))
                prefManger.edit().putString("user_status", "status_nervous").apply()
                (context.applicationContext as Guardian).setAlarmTimeOut()
                if ((context.applicationContext as Guardian).myLocation != null) {
                    val tasks = TaskManager(prefManger.getString("csrf_token","") ?: "", "nervous", null)
                    val loc = (context.applicationContext as Guardian).myLocation!!
                    tasks.execute("nervous",
                            loc.latitude.toString(),
                            loc.longitude.toString(),
                            prefManger.getString("trip_id","0")
                    )
                }
            }.setNegativeButton("Cancel") { _, _ -> }
        }

        val alertDialog = alert.create()
        alertDialog.show()
    }

    /**
     * Same rounding as dpToPx; 20 dp at density 3.0 is (60 + 0.5) → 60 px.
     */
    private fun dpToPixel(dp: Int): Int {
        val r = context.resources
        return (dp * r.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Pops up a countdown dialog asking if the user is okay;
     * raises an alert when the countdown runs out
     *
     * @param mode - Mode of the map
     */
    fun checkIfUserOk(mode: Mode) {
        // A 250 ms vibration draws attention before the dialog appears.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(250)
        // The countdown restarts at 15 seconds on each call.
        secondsLeft = 15
        // A full-screen, title-less dialog whose window background is replaced by a colour
        // resource.
        val alert = Dialog(context, android.R.style.Theme_Holo_NoActionBar)
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = alert.window
        window?.setBackgroundDrawable(ColorDrawable(context.resources
                .getColor(R.color.android_fore_transparent)))
        alert.setContentView(R.layout.alert_layout)
        // Touching outside closes the dialog but does not stop the timer, so the countdown can
        // still reach zero and raise the alert.
        alert.setCanceledOnTouchOutside(true)
        alert.show()

        // The timer fires at once and then every 1000 ms on its own thread; each tick posts to the
        // UI thread, which requires the context to be an Activity.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                (context as Activity).runOnUiThread {
                    // Ticks show 15, 14, … down to 0; the tick that finds secondsLeft at 0 (about
                    // 15 seconds in) sends "requestOk", stops the timer, closes the dialog,
                    // switches to alert mode and records triggered_alert.
                    if (secondsLeft <= 0) {
                        val task = TaskManager(prefManger.getString("csrf_token","") ?: "", "connect", null)
                        task.execute(prefManger.getString("trip_id", ""), "requestOk",
                                prefManger.getString("user_id", ""))
                        // Cancelling stops future ticks, but the rest of this tick still runs, so
                        // the views below are updated once more.
                        timer.purge()
                        timer.cancel()
                        alert.dismiss()
                        mode.alertMode()
                        if ((context.applicationContext as Guardian).myLocation != null) {
                            val tasks = TaskManager(prefManger.getString("csrf_token","") ?: "", "nervous", null)
                            val loc = context.applicationContext as Guardian
                            tasks.execute("triggered_alert", loc.myLocation!!.latitude.toString(),
                                    loc.myLocation!!.longitude.toString(),prefManger.getString("trip_id","0"))
                        }
                        prefManger.edit().putString("user_status", "status_triggered_alert").apply()
                    }
                    // The views are looked up on every tick from the dialog's layout.
                    val tv = alert.findViewById(R.id.timer) as TextView
                    tv.text = secondsLeft.toString()

                    val pb = alert.findViewById(R.id.areYouOk_progress) as CircularProgressBar
                    pb.setProgressWithAnimation(returnCorrectProgress(secondsLeft))

                    // Decremented after display, so the value shown is the value checked on that
                    // tick.
                    secondsLeft--
                }
            }
        }, 0, 1000)


        // Tapping the areYouOk view is the only way to stop the countdown without raising the
        // alert; it stops the timer and closes the dialog without any server call.
        val ok = alert.findViewById(R.id.areYouOk) as RelativeLayout
        ok.setOnClickListener { _ ->
            timer.purge()
            timer.cancel()
            alert.dismiss()
        }
    }

    /**
     * converts timer to a progress bar value
     *
     * @param timer - Timer value of th progress bar
     */
    fun returnCorrectProgress(timer: Int): Float {
        // Scales 0–15 seconds to about 0–100 percent: 15 × 6.666 = 99.99 and 0 gives 0.
        val value = timer.toDouble() * 6.666
        Log.d("Vslue id=>", value.toFloat().toString())
        return value.toFloat()
    }

    /**
     * Shows up the arrival dialog box with dismiss button
     *
     * @param mode - Mode of the map
     */
    fun showArrivedDilog(mode: Mode) {
        // Arrival notice; its Dismiss button clears the map and walking route and returns to
        // normal mode, but leaves trip data in preferences untouched.
        val alert = AlertDialog.Builder(context)
        val alertError = TextView(context)
        alertError.text = context.resources.getString(R.string.arrival)
        alertError.textSize = 18f
        alertError.setLineSpacing(0f, 1.2f)
        val px = dpToPixel(20)
        alertError.setPadding(px, px, px, px)
        alert.setView(alertError)
        // Needs the context to be the Guardian activity; clearMap is skipped while its map is
        // null.
        alert.setPositiveButton("Dismiss") { _, _ ->
            if ((context as GuardianActivity).mMap != null) {
                context.clearMap()
            }
            context.clearWalkingRoute()
            mode.normalMode()

        }
        val alertDialog = alert.create()
        alertDialog.show()
    }

    /**
     * Pops up the dialog box for emergency
     * makes the user status as emergency
     *
     * @param mode - Mode of the map
     */
    fun emergencyTap(mode: Mode) {
        // Text and call button default to the main strings; they are swapped for the alternate
        // ones when country_enum is "0" or missing.
        val alert = AlertDialog.Builder(context)
        val alertError = TextView(context)
        var call = context.resources.getString(R.string.call)
        alertError.text = context.resources.getString(R.string.emergency_dialog)
        // A country_enum of "0", or none stored, selects the alternate wording.
        if (prefManger.getString("country_enum","0") == "0") {
            call = context.resources.getString(R.string.call_alt)
            alertError.text = context.resources.getString(R.string.emergency_dialog_alt)
        }
        alertError.textSize = 18f
        alertError.setLineSpacing(0f, 1.2f)
        val px = dpToPixel(20)
        alertError.setPadding(px, px, px, px)
        alert.setView(alertError)
        alert.setPositiveButton(call) { _, _ ->
            val phone = "tel:" + prefManger.getString("country_enum","100")
            val intent = Intent(Intent.ACTION_CALL)
            intent.data = Uri.parse(phone)
            // With no usable number, no call starts but the alert mode, server updates and status
            // below still happen.
            if (prefManger.getString("country_enum","0") != "0") {
                context.startActivity(intent)
            }
            // The "connect" task is reused as a variable and then replaced by the "nervous" task,
            // each executed once.
            mode.alertMode()
            var task = TaskManager(prefManger.getString("csrf_token","") ?: "", "connect", null)
            task.execute(prefManger.getString("trip_id",""), "request", prefManger.getString("user_id",""))
            if ((context.applicationContext as Guardian).myLocation != null) {
                task = TaskManager(prefManger.getString("csrf_token","") ?: "", "nervous", null)
                val loc = context.applicationContext as Guardian
                task.execute("emergency", loc.myLocation!!.latitude.toString(),
                        loc.myLocation!!.longitude.toString(),
                        prefManger.getString("trip_id","0"))
            }
            // Status is saved even if the location update was skipped.
            prefManger.edit().putString("user_status", "status_emergency").apply()
        }.setNegativeButton("Cancel") { _, _ ->
            if (mode.mode == Guardian.NAV) {
                Log.e("FROM THE", "NEVIGATION MODE")
            }
        }
        val alertDialog = alert.create()
        alertDialog.show()
    }

    /**
     * Shows up the dialog when user says I'm okay
     *
     * @param mode - Mode of the map
     */
    fun imOkDoke(mode: Mode) {
        // Confirms the user is okay; the Dismiss button restores the map mode and reports a normal
        // status.
        val alert = AlertDialog.Builder(context)
        val alertError = TextView(context)
        alertError.text = context.resources.getString(R.string.ok_string)
        alertError.textSize = 18f
        alertError.setLineSpacing(0f, 1.2f)
        val px = dpToPixel(20)
        alertError.setPadding(px, px, px, px)
        alert.setView(alertError)
        // Returns to navigation mode while a route slug is stored, otherwise to normal mode.
        alert.setPositiveButton("Dismiss") { _, _ ->
            if (prefManger.getString("slug","") == "")
                mode.normalMode()
            else
                mode.navMode()
            // Sends "ok" for the current trip, using an empty trip_id if none is stored.
            val task = TaskManager(prefManger.getString("csrf_token","") ?: "", "connect", null)
            task.execute(prefManger.getString("trip_id",""), "ok",
                    prefManger.getString("user_id",""))

            if ((context.applicationContext as Guardian).myLocation != null) {
                val tasks = TaskManager(prefManger.getString("csrf_token","") ?: "", "nervous", null)
                val loc = context.applicationContext as Guardian
                tasks.execute("normal", loc.myLocation!!.latitude.toString(),
                        loc.myLocation!!.longitude.toString(),
                        prefManger.getString("trip_id","0"))
            }
            // user_status is set back to normal after the server updates are started.
            prefManger.edit().putString("user_status", "status_normal").apply()}


        val alertDialog = alert.create()
        alertDialog.show()
    }

    /**
     * For calling the guardian
     *
     * @param mode - Mode of the map
     * @param number - Phone number of the guradian
     */
    fun callGuradianButton(mode: Mode, number: String?, name: String?) {
        // name and number are inserted as given; a null value appears as the text "null".
        val alert = AlertDialog.Builder(context)
        val alertError = TextView(context)
        alertError.text = "Contact $name?"
        alertError.textSize = 18f
        alertError.setLineSpacing(0f, 1.2f)
        val px = dpToPixel(20)
        alertError.setPadding(px, px, px, px)
        alert.setView(alertError)
        // Places the call at once when the activity already has calling permission, otherwise asks
        // for it and starts the same intent from the callback.
        alert.setPositiveButton("Call") { _, _ ->
            val phoneNum = "tel:$number"
            val intent = Intent(Intent.ACTION_CALL)
            intent.data = Uri.parse(phoneNum)
            // Needs the context to be the Guardian activity, which provides the permission check
            // and request.
            if ((context as GuardianActivity).hasCallingPermissions()) {
                context.startActivity(intent)
            } else {
                context.requestCallingPermissionsWithCallback(Runnable {
                    context.startActivity(intent)
                })
            }
        }.setNegativeButton("Message") { _, _ ->
            val sendIntent = Intent(Intent.ACTION_VIEW)
            // The second assignment replaces the first, so the SMS screen opens addressed to
            // number.
            sendIntent.data = Uri.parse("sms:")
            sendIntent.data = Uri.parse("sms:$number")
            context.startActivity(sendIntent)
        }
                .setNeutralButton("Cancel") { _, _ -> }
        val alertDialog = alert.create()
        alertDialog.show()
    }

    /**
     * For asking user to enable location
     */
    fun showLocationEnable() {
        // The Yes button opens the system location settings screen; "Not now" only closes the
        // dialog.
        val alert = AlertDialog.Builder(context)
        val alertError = TextView(context)
        alertError.text =  context.getString(R.string.need_location_enabled)
        alertError.textSize = 18f
        alertError.setLineSpacing(0f, 1.2f)
        val px = dpToPixel(15)
        alertError.setPadding(px, px, px, px)
        alert.setView(alertError)
        // No result is awaited, so the caller must check location again when the user returns.
        alert.setPositiveButton("Yes") { _, _ ->
            context.startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }.setNeutralButton("Not now") { _, _ -> }
        val alertDialog = alert.create()
        alertDialog.show()
    }

    /**
     * For asking user to enable contacts when user is on the
     * contact page
     */
    fun showContactsPermissions() {
        // Used on the contacts screen: Ok closes it, so the context must be the ContactActivity.
        val alert = AlertDialog.Builder(context)
        val alertError = TextView(context)
        alertError.setText(R.string.need_contacts_permissions)
        alertError.textSize = 18f
        alertError.setLineSpacing(0f, 1.2f)
        val px = dpToPixel(20)
        alertError.setPadding(px, px, px, px)
        alert.setView(alertError)
        // Finishing the activity ends the contacts screen, since it cannot work without the
        // permission.
        alert.setPositiveButton("Ok") { _, _ -> (context as ContactActivity).finish() }
        val alertDialog = alert.create()
        alertDialog.show()
    }

    /**
     * For showing the permission dialog box
     *
     */
    fun phoneCallingEnable() {
        // Shows the contacts-permission text with an Ok button that only closes the dialog,
        // leaving the current screen open.
        val alert = AlertDialog.Builder(context)
        val alertError = TextView(context)
        alertError.setText(R.string.need_contacts_permissions)
        alertError.textSize = 18f
        alertError.setLineSpacing(0f, 1.2f)
        val px = dpToPixel(20)
        alertError.setPadding(px, px, px, px)
        alert.setView(alertError)
        alert.setPositiveButton("Ok") { _, _ -> }
        val alertDialog = alert.create()
        alertDialog.show()
    }



}
