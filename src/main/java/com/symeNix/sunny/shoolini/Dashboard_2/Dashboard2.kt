/*
 * Builds a home screen with a header (photo, name, code, role), three dashboard modules
 * (attendance, lectures, notifications) and a bottom navigation bar whose items open other
 * screens. onCreate sets up remote config and the menu, then loadMain passes the username to
 * ShooliniTaskManager. The callback parses the JSON response, renders it through showDashboard and
 * writes it to a cache file; if handling the response throws, showCachedDashboard renders that
 * file instead. The shared "default" SharedPreferences hold the login state, the header data and
 * the module flags that addMenuItemIfPossible reads on every resume. The remote flag
 * is_hide_dashboard_module_2 decides whether an empty module collapses, with calculateSize
 * spreading the weight, or shows a "Not Available!" message.
 */
package com.symeNix.sunny.shoolini.Dashboard_2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.NonNull
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.location.places.ui.PlacePicker
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.symeNix.sunny.shoolini.Card.MainCard
import com.symeNix.sunny.shoolini.Dashboard.DashboardSymeNix
import com.symeNix.sunny.shoolini.Dashboard.DashboardWebHandler
import com.symeNix.sunny.shoolini.DataObject.DashboardTwoObject
import com.symeNix.sunny.shoolini.DataObject.NotificationObject
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.ShooliniNotification.NotificationAdapter
import com.symeNix.sunny.shoolini.ShooliniNotification.ShooliniNotification
import com.symeNix.sunny.shoolini.TrackMap
import com.symeNix.sunny.shoolini.Utils.AsyncGeneric
import com.symeNix.sunny.shoolini.Utils.Helper
import com.symeNix.sunny.shoolini.Utils.ShooliniTaskManager
import com.symeNix.sunny.shoolini.WebViewActivity

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.android.synthetic.main.activity_dashboard_2.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class Dashboard2 : AppCompatActivity() {
    /**
     * Set in onCreate, which the lifecycle always runs before onResume dereferences it with !!.
     */
    private var pref: SharedPreferences? = null
    /**
     * Number of modules that had data in the last showDashboard call, from 0 to 3; calculateSize
     * divides the shared weight by it.
     */
    private var visualCount = 0
    /**
     * Supplies is_hide_dashboard_module_2 to showDashboard and shouldHide; until a fetch is
     * activated, its values come from R.xml.remote_config_defaults.
     */
    private var firebaseRemoteConfig: FirebaseRemoteConfig? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard_2)
        pref = getSharedPreferences("default", Context.MODE_PRIVATE)
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build()
        firebaseRemoteConfig?.setConfigSettings(configSettings)
        firebaseRemoteConfig?.setDefaults(R.xml.remote_config_defaults)
        // The fetch is asynchronous, so the first render may read the defaults or values activated
        // on an earlier launch rather than this fetch.
        fetchRemoteConfigs()
        // Item index 1 below is counted after action_settings is removed, so the removal must come
        // first or a different item would be renamed.
        custom_nav.menu.removeItem(R.id.action_settings)
        custom_nav.menu.getItem(1).icon = resources.getDrawable(R.drawable.ic_notifications_white_24dp)
        custom_nav.menu.getItem(1).title = "Notifications"
        Helper.checkForUpdate(this)

        // A non-empty MAIN_USERNAME counts as logged in; without it no request is made and the two
        // ScrollView holders show a login prompt instead.
        if(pref?.getString("MAIN_USERNAME", "") != ""){
            loadMain()
        }
        else{
            showMessage(attendance_holder,"Please login to view updates !")
            showMessage(lecture_holder,"Please login to view updates !")
        }
        // Runs in both cases, so a logged-out user still gets the placeholder icon and blank name
        // fields.
        loadUser()
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            custom_nav.elevation = 0f
        }
        custom_nav.menu.getItem(1).isChecked = true
        // Items are routed by title text, not by id. The titles set above, below and in
        // addMenuItemIfPossible must match these strings exactly, or the tap does nothing.
        custom_nav.setOnNavigationItemSelectedListener { item ->
            when {
                item.title == "Login" || item.title == "Dashboard" -> {
                    startActivity<WebViewActivity>()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
                }
                item.title == "Shuttle" -> {
                    // Without fine location permission this only shows a toast; nothing here asks
                    // for the permission.
                    if (hasLocationPermissions())
                        Helper.enableLocationDialog(this)

                    else {
                        Toast.makeText(this, R.string.need_location_enabled, Toast.LENGTH_LONG).show()
                    }
                }
                item.title == "Notifications" -> {
                    startActivity<ShooliniNotification>()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
                }
                item.title == "myCard" -> {
                    // Preferences are read again at tap time, so a login that happened after
                    // onCreate is seen.
                    if(getSharedPreferences("default", Context.MODE_PRIVATE).getString("MAIN_USERNAME","")!= "")
                    {
                        startActivity<MainCard>()
                    }
                    else{
                        toast("Please login first...")
                    }
                }
                item.title == "The Market" -> {
                    handleIntent("https://portal.example/market/")
                }
            }
            true
        }
        // Opens DashboardSymeNix with CURRENT_PAGE_START set to "1".
        user_image.setOnClickListener {
            val intent = Intent(this, DashboardSymeNix::class.java)
            intent.putExtra("CURRENT_PAGE_START", "1")
            startActivity(intent)
        }
        // The title must be exactly "Login" or "Dashboard" because the listener routes both of
        // them to WebViewActivity; nothing changes when action_search is not in the menu.
        if (custom_nav.menu.findItem(R.id.action_search) != null) {
            if (pref?.getString("MAIN_USERNAME", "") == "")
                custom_nav.menu.findItem(R.id.action_search).title = "Login"
            else
                custom_nav.menu.findItem(R.id.action_search).title = "Dashboard"

        }
    }

    private fun fetchRemoteConfigs() {
        try {
            if (firebaseRemoteConfig != null) {
                var cacheExpiration = 21600L // 6 hours in seconds.
                // onCreate turns developer mode off, so this stays at 21600 and a fetch within six
                // hours of the last one uses the cached values.
                if (firebaseRemoteConfig!!.info.configSettings.isDeveloperModeEnabled) {
                    cacheExpiration = 0
                }
                firebaseRemoteConfig!!.fetch(cacheExpiration)
                        .addOnCompleteListener(object : OnCompleteListener<Void> {
                            override fun onComplete(@NonNull task: Task<Void>) {
                                if (task.isSuccessful) {
                                    // Activation happens only on success, so a failed fetch leaves
                                    // the previously active or default values in force.
                                    firebaseRemoteConfig!!.activateFetched()
                                } else {
                                    Log.e("Fetch failed", "true")
                                }
                            }
                        })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    private fun hasLocationPermissions(): Boolean = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Syncs the optional bottom-bar items with four preference flags and is called on every
     * onResume. Each add or remove is preceded by findItem, so repeated calls neither duplicate
     * nor fail. The notification item shows for any value other than "0", while the other three
     * need exactly "1"; a missing key defaults to "0", which hides every item.
     */
    fun addMenuItemIfPossible() {
        val pref = getSharedPreferences("default", Context.MODE_PRIVATE)
        val notification = pref.getString("NOTIFICATION_MODULE_SHOULD_VISIBLE", "0")
        val myCard = pref.getString("MYCARD_MODULE_SHOULD_VISIBLE", "0")
        val market = pref.getString("MARKET_MODULE_SHOULD_VISIBLE", "0")
        val transport = pref.getString("TRANSPORT_MODULE_SHOULD_VISIBLE", "0")
        val menu = custom_nav.menu
        if (notification == "0") {
            if (menu.findItem(R.id.action_navigation_dash) != null)
                custom_nav.menu.removeItem(R.id.action_navigation_dash)
        } else {
            if (menu.findItem(R.id.action_navigation_dash) == null) {
                // The title must match the listener's "Notifications" branch; order 1 puts it
                // before myCard (2), Shuttle (3) and The Market (4).
                val item = menu.add(0, R.id.action_navigation_dash, 1, "Notifications")
                item.icon = resources.getDrawable(R.drawable.ic_notifications_white_24dp)
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
            }
        }
        if (myCard == "1") {
            // These plain ids (101, 102, 103) are fixed here, and findItem and removeItem must use
            // the same numbers to find the item again.
            if (menu.findItem(101) == null) {
                val item = menu.add(0, 101, 2, "myCard")
                item.icon = resources.getDrawable(R.drawable.ic_card_membership_white_24dp)
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
            }
        } else if (menu.findItem(101) != null) {
            custom_nav.menu.removeItem(101)
        }
        if (market == "1") {
            if (menu.findItem(102) == null) {
                val item = menu.add(0, 102, 4, "The Market")
                item.icon = resources.getDrawable(R.drawable.ic_shopping_cart_grey_600_24dp)
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
            }
        } else if (menu.findItem(102) != null) {
            custom_nav.menu.removeItem(102)
        }
        if (transport == "1") {
            if (menu.findItem(103) == null) {
                val item = menu.add(0, 103, 3, "Shuttle")
                item.icon = resources.getDrawable(android.R.drawable.ic_dialog_map)
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
            }
        } else if (menu.findItem(103) != null) {
            custom_nav.menu.removeItem(103)
        }
    }
    /**
     * PHOTODATA empty gives the default icon with a white 1dp border; otherwise the stored Base64
     * text is decoded into a bitmap. A CURRENT_NOTIFICATION_USER of "emp" shows Employee, "user"
     * shows Student, and any other value leaves the designation text as it was.
     */
    private fun loadUser(){
        if (pref?.getString("PHOTODATA", "") == "") {
            user_image.setImageResource(R.drawable.ic_person_white_24dp)
            user_image.borderColor = Color.WHITE
            user_image.borderWidth = Helper.dpToPx(1, this@Dashboard2)
        } else {
            val encodedString = pref?.getString("PHOTODATA", "")
            // Flag 0 is Base64.DEFAULT; if the bytes are not an image, decodeByteArray returns
            // null and setImageBitmap clears the view.
            val imageBytes = Base64.decode(encodedString, 0)
            val decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            user_image.setImageBitmap(decodedImage)
        }
        val userName: String? = pref?.getString("MAIN_USERNAME", "")
        val userNameComplete = pref?.getString("USERNAMECOMPLETE", "")
        val type = pref?.getString("CURRENT_NOTIFICATION_USER", "")
        user_name.text = userNameComplete
        user_code.text = userName
        if (type == "emp")
            user_designation.text = "Employee"
        else if (type == "user")
            user_designation.text = "Student"
    }
    /**
     * After syncing the menu, this does a one-time reload once CURRENT_NOTIFICATION_USER becomes
     * non-empty; IS_CHECKED_WITH_ERP is set to true before reloading, so later resumes skip it,
     * and nothing here resets it.
     */
    override fun onResume() {
        addMenuItemIfPossible()
        if(!pref!!.getBoolean("IS_CHECKED_WITH_ERP",false)){
            if(pref!!.getString("CURRENT_NOTIFICATION_USER","") != ""){
                pref!!.edit().putBoolean("IS_CHECKED_WITH_ERP",true).apply()
                loadUser()
                loadMain()
            }
        }
        super.onResume()
    }
    /**
     * Clears the holders, shows a waiting message in both ScrollViews, then runs the task for
     * MAIN_USERNAME; everything else happens in the callback when the response arrives.
     */
    private fun loadMain(){
        removeViews()
        showMessage(lecture_holder,"Updating Please wait...")
        showMessage(attendance_holder,"Updating Please wait...")

        val sharedPref =  getSharedPreferences("default", Context.MODE_PRIVATE)
        val manager = ShooliniTaskManager<String>("dash_2",object : AsyncGeneric {
            override fun <T : Any?> onTaskCompleted(response: T?) {
                try {
                    // Clearing first removes the waiting messages before either branch adds
                    // content.
                    removeViews()
                    // A null response shows the problem message without trying the cache. Only an
                    // exception falls back to showCachedDashboard().
                    if (null != response) {
                        val gson = Gson()
                        // The response text must be JSON shaped like DashboardTwoObject; malformed
                        // text makes fromJson throw, and the catch then shows the cached
                        // dashboard.
                        val details = gson.fromJson(response.toString(), DashboardTwoObject::class.java)
                        Log.e("The paytm", response.toString())
                        showDashboard(details)
                        // The file holds a Java-serialized DashboardTwoObject, not JSON text.
                        // showCachedDashboard() reads it back with ObjectInputStream, so both sides must keep
                        // the same format. writeObject needs DashboardTwoObject and its fields to
                        // be Serializable, or it throws NotSerializableException.
                        val dir = cacheDir.path + "/dashboard_two.json"
                        val correctDir = File(dir, "")
                        val fos = FileOutputStream(correctDir)
                        val out = ObjectOutputStream(fos)
                        // The cache is written after rendering, so a response that can't be shown
                        // (an error object) never replaces the last good one for showCachedDashboard().
                        out.writeObject(details)
                        out.close()
                        Log.e("System ", "The system cache directory is  => " + correctDir)
                        // Pattern is month/day/year with 24-hour time in the default locale;
                        // DASH_UPDATED_2 is stored only when the cache write finished, because any
                        // throw above skips this step.
                        var sdf = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault())
                        val dateNow = sdf.format(System.currentTimeMillis())
                        sharedPref.edit().putString("DASH_UPDATED_2", dateNow).apply()

                    } else {
                        removeViews()
                        showMessage(lecture_holder, resources.getString(R.string.problem))
                        showMessage(attendance_holder, resources.getString(R.string.problem))
                    }
                } catch (e: Exception) {
                    // Parsing, rendering and file errors all end here; a render may already have
                    // added views before the write failed, so the holders are cleared again so the
                    // cached render does not stack on top.
                    removeViews()
                    showCachedDashboard()
                    e.printStackTrace()
                }
            }
        })
        manager.execute(pref?.getString("MAIN_USERNAME",""))
    }
    /**
     * Rebuilds the screen from the file loadMain last wrote, using the same showDashboard as live
     * data, so both paths lay out modules identically.
     */
    private fun showCachedDashboard(){
        val dir = cacheDir.path + "/dashboard_two.json"
        val correctDir = File(dir, "")

        // A missing cache file means nothing was ever stored, and one that no longer reads (cut
        // short, or written by an older DashboardTwoObject) holds nothing usable, so both holders
        // show the problem message.
        if (correctDir.exists()) {
            val fis: InputStream = FileInputStream(correctDir)
            val dashboardData = try {
                val `is` = ObjectInputStream(fis)
                // The nullable cast turns a stored null into null instead of throwing; an object
                // of another class throws ClassCastException, which the catch below turns into
                // null.
                `is`.readObject() as DashboardTwoObject?
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } finally {
                // Runs whether readObject succeeds or throws, so the file stream is always
                // released.
                fis.close()
            }
            if (dashboardData != null) {
                showDashboard(dashboardData)
            } else {
                showMessage(lecture_holder, resources.getString(R.string.problem))
                showMessage(attendance_holder, resources.getString(R.string.problem))
            }
        }
        else{
            removeViews()
            showMessage(lecture_holder, resources.getString(R.string.problem))
            showMessage(attendance_holder, resources.getString(R.string.problem))
        }
    }
    /**
     * Resets visualCount, then each module with a non-empty list is rendered and counted, while an
     * empty list goes to shouldHide. For example, 5 details, 0 timetable entries and 2
     * notifications give visualCount 2 with the lecture module hidden or showing its message;
     * calculateSize runs only when the remote flag is true.
     */
    private fun showDashboard(dashboardData: DashboardTwoObject) {
        visualCount = 0
        if (dashboardData.mDetails.size > 0) { initAttendance(dashboardData); visualCount++}
        else {
            shouldHide(attendance_container,attendance_holder)
        }
        if(dashboardData.mTimetable.size > 0) { initLectures(dashboardData);visualCount++}
        else {
            shouldHide(lecture_container,lecture_holder)
        }
        if(dashboardData.mNotification.size > 0)
        {
            initNotifications(dashboardData)
            visualCount++
        }
        else {
            shouldHide(notification_container,notification_holder)
        }
        if (firebaseRemoteConfig?.getBoolean("is_hide_dashboard_module_2")!!) {
            calculateSize()
        }
    }
    /**
     * Flag true makes the whole container GONE; flag false leaves it visible and adds the default
     * "Not Available!" text. notification_holder is set up as a RecyclerView list, so showMessage
     * adds nothing to it.
     */
    private fun shouldHide(container: LinearLayout,holder : View){
        val booleanValue = firebaseRemoteConfig?.getBoolean("is_hide_dashboard_module_2")!!
        Log.e(" The Module value => ", booleanValue.toString())
        if (booleanValue) {
            container.visibility = View.GONE
        } else {
            showMessage(holder)
        }
    }
    /**
     * Child 0 of parent_of_all is skipped; every later LinearLayout child that is not GONE gets
     * weight 80 / visualCount, so 2 visible modules get 40 each and 1 gets 80. With all 3 visible,
     * the weights set in the layout stay unchanged.
     */
    private fun calculateSize() {
        val linearLayout = findViewById<LinearLayout>(R.id.parent_of_all)
        val size = linearLayout.childCount
        if (visualCount < 3) {
            // Share the weight among the visible modules.
            for (i in 1 until size) {
                val iChild = findViewById<LinearLayout>(R.id.parent_of_all).getChildAt(i)
                if (iChild is LinearLayout && iChild.visibility != View.GONE) {
                    val param = iChild.layoutParams as LinearLayout.LayoutParams
                    param.weight = 80f / visualCount
                    iChild.layoutParams = param
                }
            }
        }
    }
    /**
     * Called before every render and message, because the init methods and showMessage append
     * views rather than replace them.
     */
    private fun removeViews(){
        notification_holder.removeAllViews()
        lecture_holder.removeAllViews()
        attendance_holder.removeAllViews()
    }
    private fun initNotifications(dashboardData: DashboardTwoObject){
        // A new layout manager is set on each call, replacing the one from the previous load.
        notification_holder.layoutManager = LinearLayoutManager(this, LinearLayout.VERTICAL, false)
        val list: MutableList<NotificationObject.Data> = ArrayList()
        // The count check adds the divider only once; otherwise each reload would stack another
        // divider on the list.
        if (notification_holder.itemDecorationCount == 0)
            notification_holder.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        for (i in 0 until dashboardData.mNotification.size){
            val title: String = dashboardData.mNotification[i].mTitle
            val description: String = dashboardData.mNotification[i].mBody
            // Only the title and body are filled; the other five fields of the row data are empty
            // strings.
            list.add(NotificationObject.Data("",title,description,"","","",""))
        }
        notification_holder.adapter = NotificationAdapter(list, this)

    }
    /**
     * Each timetable entry becomes one horizontal row with subject, start time and name. All three
     * TextViews share timeParams (width 0, weight 0.3), so they split the row into equal thirds.
     * The whole block is a single click target.
     */
    private fun initLectures(dashboardData: DashboardTwoObject){
        val contentParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1.0f)
        val timeParams = LinearLayout.LayoutParams(0, WRAP_CONTENT)
        timeParams.weight=0.3f
        val myLayout = LinearLayout(this)
        val parentParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        parentParams.setMargins(Helper.dpToPx(2,this),Helper.dpToPx(2,this),Helper.dpToPx(2,this),Helper.dpToPx(4,this))
        myLayout.layoutParams= parentParams
        myLayout.orientation = LinearLayout.VERTICAL
        for (i in 0 until dashboardData.mTimetable.size){
            val childLayout = LinearLayout(this)
            childLayout.layoutParams = contentParams
            childLayout.orientation = LinearLayout.HORIZONTAL
            val tp = TextView(this)
            tp.layoutParams = timeParams
            tp.text = dashboardData.mTimetable[i].mSubjectName
            tp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
            tp.setPadding(Helper.dpToPx(2,this), Helper.dpToPx(2,this), Helper.dpToPx(2,this), Helper.dpToPx(2,this))

            val tp2 = TextView(this)
            tp2.layoutParams = timeParams
            tp2.text = dashboardData.mTimetable[i].mStartTime
            tp2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
            tp2.setPadding(Helper.dpToPx(2,this), Helper.dpToPx(2,this), Helper.dpToPx(2,this), Helper.dpToPx(2,this))
            tp2.gravity = Gravity.CENTER_HORIZONTAL

            val tp3 = TextView(this)
            tp3.layoutParams = timeParams
            tp3.text = dashboardData.mTimetable[i].mName
            tp3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
            tp3.setPadding(Helper.dpToPx(2,this), Helper.dpToPx(2,this), Helper.dpToPx(2,this), Helper.dpToPx(2,this))
            tp3.gravity = Gravity.CENTER_HORIZONTAL

            childLayout.addView(tp)
            childLayout.addView(tp2)
            childLayout.addView(tp3)
            myLayout.addView(childLayout)
        }
        myLayout.setOnClickListener {
            // Sets SHOWLECT to true before opening WebViewActivity; the attendance block does the
            // same with SHOWATT.
            pref?.edit()?.putBoolean("SHOWLECT",true)?.apply()
            startActivity<WebViewActivity>()
        }

        lecture_holder.addView(myLayout)
    }
    /**
     * The layout depends on CURRENT_NOTIFICATION_USER: "emp" gets an inflated header plus one row
     * per day, "user" gets one row per programme with a percentage bar, and any other value leaves
     * the block empty but still clickable.
     */
    private fun initAttendance(dashboardData: DashboardTwoObject) {
        val sharedPref =  getSharedPreferences("default", Context.MODE_PRIVATE)
        val type = sharedPref.getString("CURRENT_NOTIFICATION_USER", "")
        val contentParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1.0f)
        // Status cells are 20dp tall with weight 0.5, so two of them split secondChild (weightSum
        // 1) in half. Every status cell and bar shares this one LayoutParams object, so any
        // setMargins call changes all of them.
        val statusTP = LinearLayout.LayoutParams(0, Helper.dpToPx(20, this))
        val baseTP = LinearLayout.LayoutParams(0, WRAP_CONTENT)
        statusTP.setMargins(0, Helper.dpToPx(2,this), 0, 0)
        statusTP.weight = 0.5f
        statusTP.gravity = Gravity.CENTER_VERTICAL
        // Employee rows have three columns (date, status pair, hours) at 0.3 each; student rows
        // have the text at 0.5 beside a bar using statusTP's 0.5.
        baseTP.weight = if (type == "emp") 0.3f else 0.5f
        val myLayout = LinearLayout(this)
        val parentParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        parentParams.setMargins(Helper.dpToPx(2,this),Helper.dpToPx(2,this),Helper.dpToPx(2,this),Helper.dpToPx(4,this))
        myLayout.layoutParams= parentParams
        myLayout.orientation = LinearLayout.VERTICAL

        if (type == "emp") {
            // The range includes size: al 0 inflates the header and al 1..size read mDetails[al -
            // 1], so 3 entries give the header plus 3 rows.
            for (al in 0..dashboardData.mDetails.size) {
                if (al == 0) {
                    val child = LayoutInflater.from(this).inflate(R.layout.employee_attendance, null)
                    myLayout.addView(child)
                } else {
                    statusTP.setMargins(0, Helper.dpToPx(2, this), Helper.dpToPx(1,this), 0)
                    val childLayout = LinearLayout(this)
                    childLayout.layoutParams = contentParams
                    childLayout.orientation = LinearLayout.HORIZONTAL
                    val tp = TextView(this)
                    tp.layoutParams = baseTP
                    tp.text = dashboardData.mDetails[al - 1].mDate
                    tp.gravity = Gravity.CENTER
                    tp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
                    tp.setPadding(Helper.dpToPx(2,this), Helper.dpToPx(2,this), Helper.dpToPx(2,this), Helper.dpToPx(2,this))

                    val secondChild = LinearLayout(this)
                    secondChild.layoutParams =  baseTP
                    secondChild.weightSum = 1f
                    secondChild.orientation = LinearLayout.HORIZONTAL

                    val tp2 = TextView(this)
                    tp2.layoutParams = statusTP
                    // A mTimeIn of exactly "00:00:00" shows "A" on shoolini_color; any other
                    // string shows "P" on green. The time-out cell below applies the same rule to
                    // mTimeOut.
                    tp2.text = if (dashboardData.mDetails[al - 1].mTimeIn == "00:00:00") "A" else "P"
                    tp2.setBackgroundColor(if (dashboardData.mDetails[al - 1].mTimeIn == "00:00:00") resources.getColor(
                        R.color.shoolini_color) else resources.getColor(R.color.green))
                    tp2.gravity = Gravity.CENTER
                    tp2.setTypeface(null, Typeface.BOLD)
                    tp2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13F)
                    tp2.setTextColor(resources.getColor(R.color.White))

                    val tp3 = TextView(this)
                    tp3.layoutParams = statusTP
                    tp3.text = if (dashboardData.mDetails[al - 1].mTimeOut == "00:00:00") "A" else "P"
                    tp3.setBackgroundColor(if (dashboardData.mDetails[al - 1].mTimeOut == "00:00:00") resources.getColor(
                        R.color.shoolini_color) else resources.getColor(R.color.green))
                    tp3.setTypeface(null, Typeface.BOLD)
                    tp3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13F)
                    tp3.gravity = Gravity.CENTER
                    tp3.setTextColor(resources.getColor(R.color.White))
                    secondChild.addView(tp2)
                    secondChild.addView(tp3)

                    val  tp4 = TextView(this)
                    tp4.layoutParams = baseTP
                    tp4.text = dashboardData.mDetails[al - 1].mDayHours
                    tp4.gravity = Gravity.CENTER
                    tp4.setPadding(Helper.dpToPx(2,this), Helper.dpToPx(2,this), Helper.dpToPx(2,this), Helper.dpToPx(2,this))
                    tp4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)

                    childLayout.addView(tp)
                    childLayout.addView(secondChild)
                    childLayout.addView(tp4)
                    myLayout.addView(childLayout)
                }
            }
        } else if(type == "user"){
            for (al in 0 until dashboardData.mDetails.size) {
                val childLayout = LinearLayout(this)
                childLayout.layoutParams = contentParams
                childLayout.orientation = LinearLayout.HORIZONTAL
                // When mProgrammeName is null the row is still added, but empty.
                if (dashboardData.mDetails[al].mProgrammeName != null) {
                    val tp = TextView(this)
                    tp.layoutParams = baseTP
                    // Shows the programme name followed by the percentage in parentheses, for
                    // example "(82 %)"; a null percentage prints as "null".
                    tp.text = """${dashboardData.mDetails[al].mProgrammeName} (${dashboardData.mDetails[al].mPercentage} %)"""
                    tp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
                    tp.setPadding(Helper.dpToPx(2,this), Helper.dpToPx(2,this), Helper.dpToPx(2,this), Helper.dpToPx(2,this))
                    childLayout.addView(tp)
                    if (dashboardData.mDetails[al].mPercentage != null) {
                        // parseInt throws NumberFormatException for text that is not a whole
                        // number, such as "82.5"; during a live load that sends control to
                        // loadMain's catch. A bar is added only above 0.
                        if (Integer.parseInt(dashboardData.mDetails[al].mPercentage) > 0) {
                            val bar = ClipDrawable(resources.getDrawable(R.drawable.horizontal_drawable), Gravity.START, ClipDrawable.HORIZONTAL)
                            val pb = ImageView(this)
                            pb.background = bar
                            pb.layoutParams = statusTP
                            // 75 or more tints the bar green and anything below is red, so 74 is
                            // red and 75 is green.
                            bar.setColorFilter(if (Integer.parseInt(dashboardData.mDetails[al].mPercentage) >= 75) resources.getColor(R.color.green) else Color.RED, PorterDuff.Mode.SRC_ATOP)
                            // ClipDrawable levels run from 0 to 10000, so 82 becomes 8200 and
                            // shows 82% of the bar from the start edge.
                            bar.level = Integer.parseInt(dashboardData.mDetails[al].mPercentage) * 10000 / 100
                            childLayout.addView(pb)
                        }
                    }
                }
                myLayout.addView(childLayout)
            }
        }
        myLayout.setOnClickListener {
            pref?.edit()?.putBoolean("SHOWATT",true)?.apply()
            startActivity<WebViewActivity>()
        }
        attendance_holder.addView(myLayout)
    }
    /**
     * Only a ScrollView holder gets the message, as a centered TextView inside a vertical
     * LinearLayout; any other type is silently ignored. The message is appended, so callers clear
     * the holder first when they want it alone.
     */
    private fun <E> showMessage(holder : E, message: String = "Not Available!") {
        if(holder is ScrollView){
            val newLayout = LinearLayout(this)
            newLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            newLayout.orientation = LinearLayout.VERTICAL
            val m = TextView(this)
            m.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            m.text = message
            m.gravity = Gravity.CENTER
            m.setPadding(Helper.dpToPx(2, this),Helper.dpToPx(2, this),Helper.dpToPx(2, this),Helper.dpToPx(2, this))
            newLayout.addView(m)
            holder.addView(newLayout)
        }
    }
    /**
     * Handles three request codes: 100 opens the PlacePicker under code 1, 101 starts TrackMap on
     * RESULT_OK or shows a toast on cancel, and 1 stores the picked place.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100) {
            val builder = PlacePicker.IntentBuilder()
            val intent = builder.build(this)
            startActivityForResult(intent, 1)
        }
        if (requestCode == 101) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    Log.e("ALL", "Required change are successfully made")
                    startActivity<TrackMap>()// Start Tracking Activity after getting things enabled
                }
                Activity.RESULT_CANCELED -> toast("Location need to get turn on to get Services")
            }
        }
        if(requestCode == 1){
            if(resultCode == RESULT_OK){
                val place = PlacePicker.getPlace(this, data)
                val l = place.latLng
                Log.e("Putting", l.latitude.toString() + "," + l.longitude.toString())
                // Stored as "latitude,longitude" text, for example 12.5 and 76.25 become
                // "12.5,76.25", and WEATHER_AUTO is set to false along with it.
                pref?.edit()?.putString("WEATHER_LOCATION", l.latitude.toString() + "," + l.longitude.toString())?.putBoolean("WEATHER_AUTO",false)?.apply()
            }

        }
    }
    /**
     * Passes the URL to DashboardWebHandler under the "executeUrl" extra and uses the same slide
     * animation as the other menu targets.
     */
    private fun handleIntent(url: String){
        val intent = Intent(this, DashboardWebHandler::class.java)
        intent.putExtra("executeUrl",url)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }
    /**
     * Public and taking a View, so a layout can use it as an onClick handler; it reloads the
     * dashboard and then the header.
     */
    fun refresh(view: View){
        loadMain()
        loadUser()
    }
}
