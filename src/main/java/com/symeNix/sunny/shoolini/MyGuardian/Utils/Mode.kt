/*
 * Switches the Guardian activity's screen between normal, navigation, alert and companion layouts,
 * and stores the chosen mode and transport mode in the default shared preferences so the mode and
 * transportMode getters read them back later. Each screen method first calls setMode, which
 * records previous_mode and current_mode and then picks a toolbar as support action bar in
 * setUpActionBar; only that assigns the actionBar field, so actionBar may be used only after
 * setMode. The mode() and transportMode() dispatchers apply stored state to the views again.
 * updateGuardiansIcons adds or restyles one round button per contact in companion_holder, using a
 * separate "guardian_contact_hash" preferences file as lookup.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Utils

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.preference.PreferenceManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian
import com.symeNix.sunny.shoolini.MyGuardian.Utils.Guardian as GuardianApp
import com.symeNix.sunny.shoolini.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the screen mode of the Guardian activity. The mode is kept in the default shared
 * preferences under "current_mode": 0 is normal, 1 is navigation, 2 is alert and 3 is guardian.
 * The transport mode is kept under "transport_mode": 4 is walking, 5 is bus and 6 is driving.
 */
class Mode(context: Context) {

    /**
     * Holds current_mode, previous_mode, transport_mode, the watched trip (watching_route_id,
     * watching_slug) and the route texts that navMode reads.
     */
    private val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
    private val CONTACTS_HASH = "guardian_contact_hash"
    /**
     * Maps a guardian_id to a stored JSON string for that contact; updateGuardiansIcons skips any
     * contact id with no entry here.
     */
    private val contactHash = context.getSharedPreferences(CONTACTS_HASH, Context.MODE_PRIVATE)

    /**
     * Assigned only in init when the context is the Guardian activity; otherwise every method that
     * touches these throws UninitializedPropertyAccessException.
     */
    private lateinit var homeActvity: Guardian
    private lateinit var guardian: com.symeNix.sunny.shoolini.MyGuardian.Utils.Guardian
    /**
     * Assigned by setUpActionBar, so setUpActionBarView and other actionBar uses must run after
     * setMode.
     */
    private lateinit var actionBar: ActionBar

    /**
     * In-memory only and not persisted; it stays 0 until setNormalRouteMode runs on this instance.
     */
    private var routeMode = 0

    init {
        if (context is Guardian) {
            this.homeActvity = context
            this.guardian =
                context.application as com.symeNix.sunny.shoolini.MyGuardian.Utils.Guardian
        }
    }

    /**
     * Falls back to WALKING when nothing has been stored yet.
     */
    val transportMode: Int
        get() = sharedPref.getInt("transport_mode", GuardianApp.WALKING)

    fun setTransportMode(mode: Int) {
        sharedPref.edit().putInt("transport_mode", mode).apply()
    }

    fun setWalkingMode(view: View) {
        // The write is skipped when the value is already stored, but the button styling below
        // still runs, so transportMode() can use this to redraw from stored state.
        if (transportMode != GuardianApp.WALKING) {
            setTransportMode(GuardianApp.WALKING)
        }
        // The passed view must be the walking ImageButton itself; any other view type throws
        // ClassCastException.
        val walking_btn = view as ImageButton
        val bussing_btn = homeActvity.findViewById<View>(R.id.bussing_button) as ImageButton
        val driving_btn = homeActvity.findViewById<View>(R.id.driving_button) as ImageButton
        walking_btn.setImageResource(R.drawable.ic_walking_opaque)
        bussing_btn.setImageResource(R.drawable.ic_bussing)
        driving_btn.setImageResource(R.drawable.ic_driving)
        setBorder(walking_btn, true)
        setBorder(bussing_btn, false)
        setBorder(driving_btn, false)
    }

    fun setDrivingMode(view: View) {
        if (transportMode != GuardianApp.DRIVING) {
            setTransportMode(GuardianApp.DRIVING)
        }
        val driving_btn = view as ImageButton
        val bussing_btn = homeActvity.findViewById<View>(R.id.bussing_button) as ImageButton
        val walking_btn = homeActvity.findViewById<View>(R.id.walking_button) as ImageButton
        driving_btn.setImageResource(R.drawable.ic_driving_opaque)
        bussing_btn.setImageResource(R.drawable.ic_bussing)
        walking_btn.setImageResource(R.drawable.ic_walking)
        setBorder(driving_btn, true)
        setBorder(bussing_btn, false)
        setBorder(walking_btn, false)
    }

    fun setBusingMode(view: View) {
        if (transportMode != GuardianApp.BUSSING) {
            setTransportMode(GuardianApp.BUSSING)
        }
        val bussing_btn = view as ImageButton
        val driving_btn = homeActvity.findViewById<View>(R.id.driving_button) as ImageButton
        val walking_btn = homeActvity.findViewById<View>(R.id.walking_button) as ImageButton
        bussing_btn.setImageResource(R.drawable.ic_bussing_opaque)
        driving_btn.setImageResource(R.drawable.ic_driving)
        walking_btn.setImageResource(R.drawable.ic_walking)
        setBorder(bussing_btn, true)
        setBorder(driving_btn, false)
        setBorder(walking_btn, false)
    }

    /**
     * Width 0 with weight 0.33 lets the three transport buttons share the row equally. The
     * selected one gets a 3dp bottom margin and a 3dp top padding, which shrinks it and moves its
     * content down. The params are replaced outright, so any earlier margins are lost, and the
     * parent must be a LinearLayout.
     */
    fun setBorder(view: View, enable: Boolean) {
        val params = LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.MATCH_PARENT,
            0.33f
        )
        if (enable) {
            val border_bottom = dpTopx(3)
            params.setMargins(0, 0, 0, border_bottom)
            view.setPadding(0, border_bottom, 0, 0)
        } else {
            params.setMargins(0, 0, 0, 0)
            view.setPadding(0, 0, 0, 0)
        }
        view.layoutParams = params
    }

    /**
     * Rounds half up: 60dp at density 1.5 gives 90 + 0.5 = 90.5, which becomes 90; 3dp at density
     * 2.75 gives 8.25 + 0.5 = 8.75, which becomes 8.
     */
    private fun dpTopx(dp: Int): Int {
        val metrics = homeActvity.application.resources.displayMetrics
        val px = dp * metrics.density
        return (px + 0.5f).toInt()
    }

    /**
     * Reapplies the stored mode; NORMAL and any unknown value go to normalMode.
     */
    fun mode() {
        when (mode) {
            GuardianApp.NAV -> navMode()
            GuardianApp.ALERT -> alertMode()
            GuardianApp.COMPANION -> try {
                // Expects an object with a "guardian" array. A missing or empty string makes
                // JSONObject throw; the catch below only prints it, so the screen stays as it was.
                val mCompanions = JSONObject(sharedPref.getString("active_guardian", ""))
                val companionJSON = mCompanions.getJSONArray("guardian")

                // Only the first entry whose guardian_name equals the stored "watching_slug" is
                // shown. If none match, nothing happens.
                for (i in 0 until companionJSON.length()) {
                    if (companionJSON.getJSONObject(i).getString("guardian_name") == sharedPref.getString(
                            "watching_slug",
                            ""
                        )
                    ) {
                        Log.e("Guardian mode =>", "Executed bro......")
                        // Passes the matching entry's name for the call button and the whole entry
                        // for its trip data.
                        guardianMode(
                            companionJSON.getJSONObject(i).getString("guardian_name"),
                            companionJSON.getJSONObject(i)
                        )
                        break
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            else -> normalMode()
        }
    }

    /**
     * Any stored value other than BUSSING or DRIVING, including the default, selects walking.
     */
    fun transportMode() {
        when (transportMode) {
            GuardianApp.BUSSING -> {
                val bussing: View = homeActvity.findViewById(R.id.bussing_button)
                setBusingMode(bussing)
            }
            GuardianApp.DRIVING -> {
                val driving: View = homeActvity.findViewById(R.id.driving_button)
                setDrivingMode(driving)
            }
            else -> {
                val walking: View = homeActvity.findViewById(R.id.walking_button)
                setWalkingMode(walking)
            }
        }
    }

    /**
     * Is an inner class so it can reach homeActvity; it forwards the clicked toolbar to
     * startSearch.
     */
    inner class SearchClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            homeActvity.startSearch(v)
        }
    }


    /**
     * setMode runs first so that setUpActionBar sees NORMAL and installs the search toolbar that
     * gets the click listener below.
     */
    fun normalMode() {
        setMode(GuardianApp.NORMAL)
        homeActvity.invalidateOptionsMenu()
        homeActvity.findViewById<Toolbar>(R.id.srch_bar).setOnClickListener(SearchClickListener())

        homeActvity.resetLocation()

        val help_btn: Button = homeActvity.findViewById<View>(R.id.call_companion) as Button
        help_btn.setVisibility(View.GONE)
        if (sharedPref != null && sharedPref.getString(
                "country_enum",
                "error"
            ) == "error"
        ) {
        }

        val companionHolder =
            homeActvity.findViewById<View>(R.id.companion_holder) as LinearLayout
        // Dropping every companion button means the next updateGuardiansIcons call finds no tagged
        // child and creates all buttons again.
        companionHolder.removeAllViewsInLayout()
        companionHolder.visibility = View.GONE
        homeActvity.changeColor(1)
        // Undoes the fullscreen flags that alertMode sets.
        homeActvity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        homeActvity.window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)

        homeActvity.stopFallDetection()
        // Sends the stored watched trip with false; when nothing is stored the defaults are "0"
        // and "".
        homeActvity.setGuardianWatching(
            sharedPref.getString("watching_route_id", "0"),
            sharedPref.getString("watching_slug", ""),
            false
        )
        homeActvity.setMyLocationEnabled(true)

        // Must come after setMode, because setNormalRouteMode acts only when the stored mode is
        // NORMAL.
        setNormalRouteMode()
    }

    fun getRouteMode(): Int {
        return routeMode
    }

    /**
     * Shows the transport bar, hides the wander bar and marks routeMode as NORMAL_ROUTE, but only
     * in NORMAL mode.
     */
    private fun setNormalRouteMode() {
        if (mode == GuardianApp.NORMAL) {
            val secondaryBar =
                homeActvity.findViewById<View>(R.id.secondary_bar) as RelativeLayout
            secondaryBar.setBackgroundColor(ContextCompat.getColor(homeActvity, R.color.app_fore))
            val transMode =
                homeActvity.findViewById<View>(R.id.transportation_mode_bar) as LinearLayout
            transMode.visibility = View.VISIBLE
            val wanderModeView =
                homeActvity.findViewById<View>(R.id.wander_mode_bar) as LinearLayout
            wanderModeView.visibility = View.GONE
            routeMode = GuardianApp.NORMAL_ROUTE
        }
    }


    fun navMode() {
        setMode(GuardianApp.NAV)
        Log.e("The nav mode called==>", "yesssssssssssssss")
        homeActvity.invalidateOptionsMenu()
        // Relies on the actionBar that setMode assigned just above.
        setUpActionBarView(R.layout.navigation_bar_layout)
        actionBar.setBackgroundDrawable(
            ColorDrawable(
                homeActvity.resources
                    .getColor(R.color.colorPrimary)
            )
        )

        val bottomBar = homeActvity.findViewById<View>(R.id.custom_nav) as BottomNavigationView
        bottomBar.visibility = View.VISIBLE

        val bubbleList =
            homeActvity.findViewById<View>(R.id.hello11) as RelativeLayout
        bubbleList.visibility = View.VISIBLE

        val helpButton = homeActvity.findViewById<View>(R.id.call_companion) as Button
        helpButton.visibility = View.GONE

        val startTripButton = homeActvity.findViewById<Button>(R.id.start_trip)
        startTripButton.visibility = View.GONE

        if (sharedPref != null && sharedPref.getString(
                "country_enum",
                "error"
            ) == "error"
        ) {
        }

        val companionHolder =
            homeActvity.findViewById<View>(R.id.companion_holder) as LinearLayout
        companionHolder.visibility = View.VISIBLE

        homeActvity.changeColor(1)

        // Reads the persisted "route_mode" rather than the routeMode field; only WANDER counts as
        // wandering, and a missing value counts as a normal route.
        val isWandering = sharedPref.getInt(
            "route_mode",
            GuardianApp.NORMAL_ROUTE
        ) == GuardianApp.WANDER

        // This is the navigation_bar_layout view just inflated by setUpActionBarView.
        val customNavView = actionBar.customView
        if (!isWandering) {
            val duration = sharedPref.getString("duration", "")
            val distance = sharedPref.getString("distance", "")

            Log.d("AT THIS TIME VALUE ARE", "$duration and $distance")

            val titleBar: TextView = customNavView.findViewById<View>(R.id.top_text) as TextView
            val subBar: TextView = customNavView.findViewById<View>(R.id.bottom_text) as TextView
            // A missing arrival_time shows "N/A arrival"; with distance "2 km" and duration "25
            // min" the sub line reads "2 km / 25 min", and with both missing it reads " / ".
            titleBar.setText(sharedPref.getString("arrival_time", "N/A") + " arrival")
            subBar.setText("$distance / $duration")
        }


        homeActvity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        homeActvity.window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)

        // The wandering flag goes to setAlarm, and registerTriggers is called only after it.
        guardian.setAlarm(isWandering)
        guardian.registerTriggers()

        homeActvity.createRouteMarkers()

        val routeModeContainer =
            homeActvity.findViewById<View>(R.id.transportation_mode_bar) as LinearLayout
        routeModeContainer.visibility = View.GONE

        val wanderModeView =
            homeActvity.findViewById<View>(R.id.wander_mode_bar) as LinearLayout
        wanderModeView.visibility = View.GONE

        homeActvity.setGuardianWatching(
            sharedPref.getString("watching_route_id", "0"),
            sharedPref.getString("watching_slug", ""),
            false
        )
        homeActvity.drawWalkingRoute()
        homeActvity.drawBubblePath()

        homeActvity.clearLocationPicker()
        homeActvity.setMapPadding(2)
        homeActvity.setMyLocationEnabled(true)


    }


    /**
     * Inflating with a null parent ignores the layout root's own params, so MATCH_PARENT is given
     * in both directions here; enabling custom display makes the view appear in the bar.
     */
    private fun setUpActionBarView(resId: Int) {
        actionBar.setCustomView(
            LayoutInflater.from(actionBar.themedContext).inflate(resId, null),
            ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT
            )
        )
        actionBar.setDisplayShowCustomEnabled(true)
    }

    /**
     * Writes only when the mode changes, so previous_mode keeps the last different mode: NORMAL,
     * then NAV, then NAV again leaves previous_mode as NORMAL. setUpActionBar runs even when the
     * mode is unchanged, so actionBar is fetched again on every call.
     */
    fun setMode(mode: Int) {
        if (sharedPref.getInt("current_mode", GuardianApp.NORMAL) != mode) {

            if (mode == GuardianApp.COMPANION) {
                Log.e("Mode =>", "Watcher mode appeared")
            }

            if (sharedPref.getInt("current_mode", GuardianApp.NORMAL) == GuardianApp.COMPANION) {
                Log.e("Mode =>", "Watcher mode appeared")
            }

            val editor = sharedPref.edit()
            editor.putInt("previous_mode", sharedPref.getInt("current_mode", GuardianApp.NORMAL))
            editor.putInt("current_mode", mode)
            // apply updates the in-memory preferences at once, so the mode getter that
            // setUpActionBar reads already returns the new value.
            editor.apply()
        }
        setUpActionBar()
    }

    /**
     * NORMAL shows srch_bar as the support action bar; every other mode shows app_bar and removes
     * the child with id custom_bar_layout from it.
     */
    private fun setUpActionBar() {
        val mainBar =
            homeActvity.findViewById<View>(R.id.app_bar) as Toolbar
        if (mainBar != null) {
            val searchBar =
                homeActvity.findViewById<View>(R.id.srch_bar) as Toolbar
            if (searchBar != null) {
                if (mode == GuardianApp.NORMAL) {
                    Log.e(
                        "=================",
                        "=================================================================="
                    )
                    homeActvity.setSupportActionBar(searchBar)
                    mainBar.visibility = View.GONE
                    searchBar.visibility = View.VISIBLE
                } else {
                    homeActvity.setSupportActionBar(mainBar)
                    mainBar.visibility = View.VISIBLE
                    searchBar.visibility = View.GONE
                    mainBar.removeView(mainBar.findViewById(R.id.custom_bar_layout))
                }

                // Throws NullPointerException if the activity reports no support action bar after
                // the swap.
                actionBar = homeActvity.supportActionBar ?: throw NullPointerException()
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(false)
                    actionBar.setDisplayShowTitleEnabled(false)
                    actionBar.setDisplayUseLogoEnabled(false)
                }
            }
        }
    }

    /**
     * str must be a JSON object with a "contacts" array whose entries carry guardian_id and
     * is_accepted. A contact that already has a button tagged with its id is restyled; otherwise a
     * new 60dp button showing the first letter of the stored name is added.
     */
    fun updateGuardiansIcons(str: String) {
        var companionJSON: JSONArray
        val companionHolder =
            homeActvity.findViewById<View>(R.id.companion_holder) as LinearLayout
        // In companion mode the holder's visibility is left alone; guardianMode hides it.
        if (mode != GuardianApp.COMPANION) {
            companionHolder.visibility = View.VISIBLE
        }
        try {
            val mCompanions = JSONObject(str)
            companionJSON = mCompanions.getJSONArray("contacts")
            for (i in 0 until companionJSON.length()) {
                val guardian = companionJSON.getJSONObject(i)
                Log.e("Json con from server=> ", guardian.toString())
                val hash = contactHash.getString(guardian.getString("guardian_id"), "") ?: ""
                Log.e("Hash from pref=> ", hash)
                // Contacts with no stored entry in contactHash get no button.
                if (contactHash.getString(guardian.getString("guardian_id"), null) != null) {
                    val contact = contactHash.getString(guardian.getString("guardian_id"), null)
                    val contactObj = JSONObject(contact)
                    var view: Button
                    Log.d("Child count=> ", companionHolder.childCount.toString())
                    var addViewFlag = false
                    var j = 0
                    // Every child's tag must be a JSONObject with an "id"; otherwise the cast or
                    // lookup throws and the catch ends the whole update. A button is reused only
                    // when the stored contact's "id" equals the server's guardian_id, because
                    // buttons made below are tagged with the stored contact.
                    while (j < companionHolder.childCount) {

                        if ((companionHolder.getChildAt(j).tag as JSONObject).getString("id") == guardian.getString(
                                "guardian_id"
                            )
                        ) {

                            view = companionHolder.getChildAt(j) as Button
                            // is_accepted equal to 1 picks button_pressed; any other number picks
                            // button_1.
                            if (guardian.getInt("is_accepted") == 1) view.setBackgroundDrawable(
                                homeActvity.resources
                                    .getDrawable(R.drawable.button_pressed)
                            ) else {
                                view.setBackgroundDrawable(
                                    homeActvity.resources
                                        .getDrawable(R.drawable.button_1)
                                )
                            }
                            // Tags the button again with the latest stored contact so later id
                            // matches and clicks see current data.
                            view.tag = contactObj
                            // j moves forward in both branches and the scan goes on after a match,
                            // so every child with this id is restyled.
                            j++
                            addViewFlag = true
                        } else {
                            Log.d("INSIDE incre j => ", (++j).toString())
                        }
                    }


                    if (addViewFlag) {
                        Log.d("INSIDE second continue", addViewFlag.toString())
                    } else {
                        Log.d("INSIDE outer else", addViewFlag.toString())
                        // An empty stored name makes substring throw; the catch stops the
                        // remaining contacts.
                        val initial = contactObj.getString("name").substring(0, 1)
                        view = Button(homeActvity)
                        view.text = initial
                        view.gravity = Gravity.CENTER
                        view.textSize = 18f
                        view.tag = contactObj
                        view.setTextColor(homeActvity.resources.getColor(R.color.app_fore))
                        if (guardian.getInt("is_accepted") == 1) view.setBackgroundDrawable(
                            homeActvity.resources
                                .getDrawable(R.drawable.button_pressed)
                        ) else {
                            view.setBackgroundDrawable(
                                homeActvity.resources
                                    .getDrawable(R.drawable.button_1)
                            )
                        }
                        val params = LinearLayout.LayoutParams(
                            dpTopx(60),
                            dpTopx(60)
                        )
                        params.setMargins(
                            dpTopx(5),
                            dpTopx(2),
                            dpTopx(5),
                            dpTopx(2)
                        )
                        view.layoutParams = params
                        // The activity must implement View.OnClickListener, or this cast throws
                        // ClassCastException.
                        view.setOnClickListener(homeActvity as View.OnClickListener)
                        companionHolder.addView(view)
                    }


                }
            }
        } catch (e: Exception) {
            // A failure stops processing of the remaining contacts; buttons already added or
            // restyled stay as they are.
            e.printStackTrace()
        }
    }

    /**
     * name is shown in the call button. guardian must carry travel_mode, trip_id and guardian_name,
     * and also arrival_text and time_distance_text when not wandering.
     */
    fun guardianMode(name: String, guardian: JSONObject) {
        Log.d("THE HALL CALED","YESSS")
        setMode(GuardianApp.COMPANION)
        val id = sharedPref.getString("watching_route_id", "0")
        val slug = sharedPref.getString("watching_slug", "")
        // Clears the previous watch only when both a trip id and a slug are stored with values
        // other than their defaults.
        if ("0" != id && "" != slug) {
            homeActvity.setGuardianWatching(id, slug, false)
        }
        homeActvity.invalidateOptionsMenu()

        setUpActionBarView(R.layout.guardian_bar_layout)
        actionBar.setBackgroundDrawable(
            ColorDrawable(
                homeActvity.resources
                    .getColor(R.color.colorPrimary)
            )
        )

        val companionHelp =
            homeActvity.findViewById<View>(R.id.call_companion) as Button
        companionHelp.visibility = View.VISIBLE
        companionHelp.text = "Call $name"

        val startTripButton = homeActvity.findViewById<View>(R.id.start_trip) as Button
        startTripButton.visibility = View.GONE

        val bottomBar = homeActvity.findViewById<View>(R.id.custom_nav) as BottomNavigationView
        bottomBar.visibility = View.GONE

        val bubbleList =
            homeActvity.findViewById<View>(R.id.hello11) as RelativeLayout
        bubbleList.visibility = View.GONE

        val companionHolder =
            homeActvity.findViewById<View>(R.id.companion_holder) as LinearLayout
        // Companion buttons are removed here and the holder is hidden, since this mode shows the
        // single call button instead.
        companionHolder.removeAllViewsInLayout()
        companionHolder.visibility = View.GONE
        homeActvity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        homeActvity.window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        hideSecondaryBar()

        try {
            // Only the value "wander" skips the bar texts. If any required key is missing, the
            // JSONException skips the rest of this block, so the new trip is neither stored nor
            // watched, but the map calls after the catch still run.
            val isWandering = guardian.getString("travel_mode") == "wander"
            val customNavView = actionBar.customView
            if (!isWandering) {
                val titleBar: TextView = customNavView.findViewById<View>(R.id.top_text_guardian) as TextView
                val subBar: TextView = customNavView.findViewById<View>(R.id.bottom_text_guardian) as TextView
                titleBar.text = guardian.getString("arrival_text")
                subBar.text = guardian.getString("time_distance_text")
            }

            homeActvity.putGuardianMarkers(guardian)


            val userTripId = guardian.getString("trip_id")
            val userTripSlug = guardian.getString("guardian_name")
            // Persists the watched trip so that mode() can find it again and the other modes can
            // pass it to setGuardianWatching with false.
            val sharedPrefeditor = sharedPref.edit()
            sharedPrefeditor.putString("watching_route_id", userTripId)
            sharedPrefeditor.putString("watching_slug", userTripSlug)
            sharedPrefeditor.apply()
            homeActvity.setGuardianWatching(userTripId, userTripSlug, true)
        } catch (e1: JSONException) {
            Log.e("Companion", e1.message ?: "")
        }

        homeActvity.clearLocationPicker()
        homeActvity.setMapPadding(1)
        // The user's own location is hidden in companion mode; every other mode turns it back on.
        homeActvity.setMyLocationEnabled(false)
        homeActvity.retrieveGuardian(false)



    }

    /**
     * Styles the secondary bar like setNormalRouteMode but in colorPrimary, and hides both the
     * transport and wander bars.
     */
    private fun hideSecondaryBar() {
        val secondaryBar =
            homeActvity.findViewById<View>(R.id.secondary_bar) as RelativeLayout
        secondaryBar.setBackgroundColor(
            ContextCompat.getColor(
                homeActvity,
                R.color.colorPrimary
            )
        )
        val transMode =
            homeActvity.findViewById<View>(R.id.transportation_mode_bar) as LinearLayout
        transMode.visibility = View.GONE
        val wanderModeView = homeActvity.findViewById<View>(R.id.wander_mode_bar) as LinearLayout
        wanderModeView.visibility = View.GONE
    }

    /**
     * Falls back to NORMAL when no mode has been stored.
     */
    val mode: Int
        get() = sharedPref.getInt("current_mode", GuardianApp.NORMAL)

    /**
     * The red action bar, changeColor(2) and the fullscreen flags set this mode apart from the
     * others.
     */
    fun alertMode() {
        setMode(GuardianApp.ALERT)
        homeActvity.invalidateOptionsMenu()
        setUpActionBarView(R.layout.alertbar_layout)

        actionBar.setBackgroundDrawable(
            ColorDrawable(
                homeActvity.resources
                    .getColor(R.color.red)
            )
        )
        actionBar.setIcon(
            ColorDrawable(
                homeActvity.resources
                    .getColor(R.color.android_fore)
            )
        )
        actionBar.setTitle(homeActvity.resources.getString(R.string.title_alert_mode))
        homeActvity.changeColor(2)
        val startBtn = homeActvity.findViewById<Button>(R.id.start_trip)
        startBtn.visibility = View.GONE
        val helpBtn =
            homeActvity.findViewById<View>(R.id.call_companion) as Button
        helpBtn.visibility = View.GONE
        if (sharedPref != null && sharedPref.getString(
                "country_enum",
                "error"
            ) == "error"
        ) {
        }
        val companionHolder =
            homeActvity.findViewById<View>(R.id.companion_holder) as LinearLayout
        companionHolder.removeAllViewsInLayout()
        // Switches the window flags the opposite way to the other modes, making the window
        // fullscreen.
        homeActvity.window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        homeActvity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val routeModeContainer =
            homeActvity.findViewById<View>(R.id.transportation_mode_bar) as LinearLayout
        routeModeContainer.visibility = View.GONE

        val wanderModeView =
            homeActvity.findViewById<View>(R.id.wander_mode_bar) as LinearLayout
        wanderModeView.visibility = View.GONE



        homeActvity.setGuardianWatching(
            sharedPref.getString("watching_route_id", "0"),
            sharedPref.getString("watching_slug", ""),
            false
        )

        companionHolder.visibility = View.GONE
        // Route markers and the walking route are drawn only when a trip_id is stored and is not
        // "0".
        if (sharedPref.getString("trip_id", "0") != "0") {
            homeActvity.createRouteMarkers()
            homeActvity.drawWalkingRoute()
        }
        homeActvity.clearLocationPicker()
        homeActvity.setMapPadding(2)
        homeActvity.setMyLocationEnabled(true)

    }


}
