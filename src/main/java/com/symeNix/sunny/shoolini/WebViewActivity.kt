/*
 * Hosts the portal site in a WebView and adds native features around it: a slide-up panel and
 * bottom navigation, QR and library-checkout scanning, location-gated shuttle and attendance
 * screens, file picking, downloads and face-ID entry. Page loads drive a progress HUD and the
 * pull-to-refresh state, and each finished page asks the JavaScript bridge for its state, whose
 * replies come back through javaScriptCallFinished and javaScriptFaceCallFinished to set session,
 * user type and menu items. The SharedPreferences file "default" is the shared state: server
 * responses from checkForUpdate and requestUserData cache module flags there, and one-shot flags
 * such as FROMLIB, FROMATT, IS_FRAG and SHOWATT are consumed in onResume and onPageFinished.
 * onCreate must assign sharedPreferences before anything reads it, and receivers registered in
 * onResume are released in onPause.
 */
package com.symeNix.sunny.shoolini

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import cc.cloudist.acplibrary.ACProgressConstant
import cc.cloudist.acplibrary.ACProgressFlower

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.google.zxing.integration.android.IntentIntegrator
import com.kaopiz.kprogresshud.KProgressHUD
import com.symeNix.sunny.shoolini.About.About
import com.symeNix.sunny.shoolini.Activity.Scanner
import com.symeNix.sunny.shoolini.Activity.ScannerFragment
import com.symeNix.sunny.shoolini.Attandence.Attendance
import com.symeNix.sunny.shoolini.Card.MainCard
import com.symeNix.sunny.shoolini.Dashboard.DashboardWebHandler
import com.symeNix.sunny.shoolini.FaceId.FaceIdActivity
import com.symeNix.sunny.shoolini.Geo.GeoActivity
import com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian
import com.symeNix.sunny.shoolini.MyGuardian.Activity.GuardianSlides
import com.symeNix.sunny.shoolini.Notification.NotificationUtils
import com.symeNix.sunny.shoolini.Services.ConnectivityChangeReceiver
import com.symeNix.sunny.shoolini.ShooliniNotification.ShooliniNotification
import com.symeNix.sunny.shoolini.Singelton.GsonRequest
import com.symeNix.sunny.shoolini.Singelton.VolleySingleton
import com.symeNix.sunny.shoolini.Utils.AsyncGeneric
import com.symeNix.sunny.shoolini.Utils.Helper
import com.symeNix.sunny.shoolini.Utils.ShooliniTaskManager

import java.io.Serializable
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_web_view.*

import mehdi.sakout.fancybuttons.FancyButton

import org.jetbrains.anko.toast
import org.jetbrains.anko.startActivity
import org.json.JSONObject

/**
 * Implements BaseActivity.Listener so that rootLayout, which gets this activity as its listener in
 * onCreate, can report soft-keyboard changes to onSoftKeyboardShown.
 */
class WebViewActivity : AppCompatActivity(), BaseActivity.Listener {

    /**
     * Hides the bottom navigation and the slide-up panel while the keyboard is showing, and makes
     * them visible again when it closes; the restore path goes through runOnUiThread, which runs
     * at once on the main thread or posts to it from any other thread.
     */
    override fun onSoftKeyboardShown(isShowing: Boolean) {
        if (isShowing) {
            custom_nav_web.visibility = View.GONE
            hello11_web.visibility = View.GONE
        } else {
            this.runOnUiThread {
                custom_nav_web.visibility = View.VISIBLE
                hello11_web.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Created in onCreate, registered for connectivity broadcasts in onResume and unregistered in
     * onPause; both sides use the same null check, so registration and unregistration stay paired.
     */
    private var connectivityReceiver: ConnectivityChangeReceiver? = null
    private var firebaseRemoteConfig: FirebaseRemoteConfig? = null
    /**
     * True while a pull-to-refresh reload runs; onPageStarted then skips the HUD, and a finished
     * page or a load error sets it back to false.
     */
    private var isRefreshing: Boolean = false
    /**
     * Request code for the picker started in onShowFileChooser; onActivityResult matches it to
     * answer the pending WebView callback.
     */
    private var PICKFILE_REQUEST_CODE: Int = 101
    /**
     * Request code for the location-settings resolution dialog from checkLocationAndOpen; a
     * RESULT_OK answer opens TrackMap.
     */
    private var REQUEST_CHECK_SETTING: Int = 100
    /**
     * Request code passed to the Play services error dialog in checkPlayServices.
     */
    private val PLAY_SERVICES_RESOLUTION_REQUEST = 199
    /**
     * Permissions that PermissionHelper checks on API 23 and above before checkLocationAndOpen
     * builds its location request.
     */
    val permissionsRequired = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_WIFI_STATE
    )


    /**
     * True while the slide-up panel is down; animate() flips it, and the navigation and refresh
     * handlers call animate() when it is false so an open panel closes.
     */
    private var panelHidden = true
    private lateinit var locManager: LocationManager
    lateinit var sharedPreferences: SharedPreferences
    lateinit var mRegistrationBroadcastReceiver: BroadcastReceiver
    /**
     * Pending WebView file-chooser callback; set in onShowFileChooser, answered once in
     * onActivityResult and then cleared.
     */
    private var valueCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set once the page reports the user type (code 10); requestUserData then skips further
     * requests from page reports, and it is reset on pull-to-refresh and on session expiry.
     */
    private var session: Boolean = false
    /**
     * Credentials that enableOneTouchLogin offers to save; its dialog only appears when both are
     * non-empty.
     */
    private var oneTouchUsername: String = ""
    private var oneTouchPassword: String = ""

    //Two Methods to call as ajava interafce
    //To Perform Specific Functions on the activities which calls this Methods

    lateinit var inter: JavaAndJavaScriptInterface

    /**
     * Order matters here: sharedPreferences is read by checkForAppUpdate, setContentView must run
     * before any synthetic view is touched, and inter must exist before the WebViewClient, whose
     * onPageFinished calls it. The bridge is added before the first loadUrl so the first page can
     * use AndroidHandler.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = getSharedPreferences("default", Context.MODE_PRIVATE)
        checkForAppUpdate()
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        // Defaults from R.xml.remote_config_defaults are set before fetchRemoteConfigs, so config
        // values resolve even before any fetch succeeds.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build()

        firebaseRemoteConfig?.setConfigSettings(configSettings)
        firebaseRemoteConfig?.setDefaults(R.xml.remote_config_defaults)
        fetchRemoteConfigs()
        locManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        setContentView(R.layout.activity_web_view)
        supportActionBar?.hide()
        // JavaScript must be on for the AndroidHandler bridge and for the evaluateJavascript calls
        // in submitOneTouchLogin to take effect.
        shoolini_web_view.settings.javaScriptEnabled = true
        shoolini_web_view.settings.domStorageEnabled = true
        shoolini_web_view.settings.databaseEnabled = true
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            val cookieManager = CookieManager.getInstance()
            cookieManager.acceptCookie()
            cookieManager.acceptThirdPartyCookies(shoolini_web_view)
        }
        rootLayout.setListener(this)
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            custom_nav_web.elevation = 0f
        }
        connectivityReceiver = ConnectivityChangeReceiver()
        inter = JavaAndJavaScriptInterface(this, shoolini_web_view, locManager)
        // Appends R.string.user_agent_suffix, after a space, to the default agent string, so every
        // request from this WebView carries it.
        shoolini_web_view.settings.userAgentString = shoolini_web_view.settings.userAgentString + " " + getString(R.string.user_agent_suffix)
        shoolini_web_view.webViewClient = object : WebViewClient() {

            // One HUD instance is reused for every load: shown in onPageStarted and dismissed on
            // finish or error.
            val hud = KProgressHUD.create(this@WebViewActivity)!!
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(resources.getString(R.string.loading_string))
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)

            // Each finished load asks the bridge for page state, clears the HUD and refresh
            // spinner, then consumes the one-shot redirects set before a one-touch login. A
            // failing dismiss is only logged and doesn't stop the redirect checks.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                inter.askPageState()
                try {
                    hud.dismiss()
                    isRefreshing = false
                    pull_me_refresh.setRefreshing(false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // FROMLIB is set by connectWithLibrary before it submits the login form; clearing
                // it before loadUrl keeps the next onPageFinished from loading the library page
                // again.
                if (sharedPreferences.getBoolean("FROMLIB", false)) {
                    sharedPreferences.edit().putBoolean("FROMLIB", false).apply()
                    shoolini_web_view.loadUrl("https://my.shooliniuniversity.com/library/student_library_details.php")
                }



                // FROMATT works the same way for the employee attendance page and is set in
                // onResume when IS_FRAG was pending.
                if (sharedPreferences.getBoolean("FROMATT", false)) {
                    sharedPreferences.edit().putBoolean("FROMATT", false).apply()
                    shoolini_web_view.loadUrl("https://my.shooliniuniversity.com/employee/my_attendance.php")
                }
            }

            // Newer overload; the framework's default implementation reached through super
            // forwards main-frame errors to the deprecated overload below, which picks the
            // fallback page. This one only clears the HUD and refresh state.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                try {
                    hud.dismiss()
                    isRefreshing = false
                    pull_me_refresh.setRefreshing(false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // The HUD is skipped during pull-to-refresh because the swipe spinner is already
            // showing; a failure to show it is only logged.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (!isRefreshing) {
                    if (hud != null) {
                        try {
                            hud.show()
                        } catch (e: Exception) {
                            Log.e("Cant show", "Hud")
                        }
                    }
                }
            }

            // Picks the replacement page: a failing URL ending in .pdf (case-sensitive) is
            // reopened through Google's embedded document viewer with the URL appended as its url
            // parameter, while any other URL, or a null or empty one, loads the bundled error.html
            // asset. Example: a failing notes.pdf goes to the viewer, notes.php goes to
            // error.html.
            @Suppress("OverridingDeprecatedMember")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                try {
                    hud.dismiss()
                    isRefreshing = false
                    pull_me_refresh.setRefreshing(false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (!failingUrl.isNullOrEmpty()) {
                    if (failingUrl!!.endsWith(".pdf")) {
                        shoolini_web_view.loadUrl("https://docs.google.com/gview?embedded=true&url=$failingUrl")
                    } else {
                        view?.loadUrl("file:///android_asset/error.html")
                    }

                } else {
                    view?.loadUrl("file:///android_asset/error.html")
                }

            }


        }
        // Exposes inter to page scripts under the name AndroidHandler.
        shoolini_web_view.addJavascriptInterface(inter, "AndroidHandler")

        //WebView Debugging, in debuggable builds only
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        shoolini_web_view.loadUrl("https://my.shooliniuniversity.com")
        // Asks for page state right away, before the first page has finished; onPageFinished asks
        // again after every completed load.
        inter.askPageState()
        // With multiple-window support on, links that ask for a new window reach onCreateWindow
        // below instead of loading in place.
        shoolini_web_view.settings.setSupportMultipleWindows(true)
        shoolini_web_view.webChromeClient = object : WebChromeClient() {

            // Passing false as the last argument means the grant or denial isn't remembered, so
            // every prompt is decided again here.
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // Only the portal's own pages get the device's location
                callback?.invoke(origin, origin != null && isPortalUrl(Uri.parse(origin)), false)
            }

            // Returning true tells the WebView the app will answer filePathCallback; the picker
            // accepts any MIME type, and onActivityResult later answers with one Uri or null.
            // Opening a second chooser before the first returns replaces the stored callback.
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {

                valueCallback = filePathCallback
                val pdfIntent = Intent(Intent.ACTION_GET_CONTENT)
                pdfIntent.type = "*/*"
                startActivityForResult(pdfIntent, PICKFILE_REQUEST_CODE)
                return true
            }

            // Opens the link under the touch point in an external app through ACTION_VIEW and
            // returns false, so no new WebView window is created; for a tapped target=_blank
            // anchor, hitTestResult.extra holds its href. When there is no hit result or no extra,
            // the default handling applies.
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {

                val hitResult = view?.hitTestResult
                if (hitResult != null) {
                    val data = hitResult.extra
                    if (data != null) {
                        val url = Uri.parse(data)
                        val browserIntent = Intent(Intent.ACTION_VIEW, url)
                        view.context!!.startActivity(browserIntent)
                        return false
                    }
                    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
                }
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)

            }

        }
        // Shows the message extra of local pushNotification broadcasts as a toast; a missing extra
        // shows the text null, because toString() is called on the null value.
        mRegistrationBroadcastReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context?, intent: Intent?) {
                intent?.let {
                    if (it.action == "pushNotification") {
                        val messagePayload = it.getStringExtra("message")
                        toast(messagePayload.toString())
                    }
                }
            }
        }
        // Downloads are not saved by the app: the URL goes to whatever app handles ACTION_VIEW for
        // it, and when none exists startActivity throws and a toast is shown instead.
        shoolini_web_view.setDownloadListener { url, _, _, _, _ ->
            try {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            } catch (e: Exception) {
                toast("No program found to open this kind of file.")
                e.printStackTrace()
            }
        }
        // Opens the market page inside DashboardWebHandler by passing it as the executeUrl extra,
        // applies the slide transition, then toggles the panel with animate().
        market_button.setOnClickListener {

            startActivity(Intent(this,DashboardWebHandler::class.java).apply {
                putExtra("executeUrl","https://my.shooliniuniversity.com/market/")
            })
            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right)
            animate()
        }

        btn_instagram11_web.setOnClickListener {
            startActivity<MainCard>()
            animate()
        }
        btn_device11_web.setOnClickListener {
            startActivity<About>()
            animate()

        }

        // Until FIRST_TIME_GUARDIAN is true, the guardian button opens the slides instead of the
        // Guardian screen.
        btn_sync11_web.setOnClickListener {
            animate()
            Log.i("THE FIRST_TIME_GUARDIAN", " => ${sharedPreferences.getBoolean("FIRST_TIME_GUARDIAN", false)}")
            if (!sharedPreferences.getBoolean("FIRST_TIME_GUARDIAN", false)) {
                startActivity<GuardianSlides>()
            } else {
                startActivity<Guardian>()
            }
        }

        btn_tree.setOnClickListener {
            startActivity<GeoActivity>()
            animate()
        }
        // REQUEST_CODE is a static field on IntentIntegrator, so it is set before each scan; 112
        // marks a general QR scan, whose result onActivityResult treats as a URL, while 111 marks
        // a library checkout.
        btn_scan_qr_web.setOnClickListener {
            animate()
            val integrator = IntentIntegrator(this).apply {
                IntentIntegrator.REQUEST_CODE = 112
                setOrientationLocked(false)
                setBeepEnabled(true)
                captureActivity = Scanner::class.java
            }
            integrator.initiateScan()
        }

        // Branches on the item title, not its id, so the action_attendance item runs the
        // Attendance or the Notifications branch depending on which title javaScriptCallFinished
        // or requestUserData last gave it. An empty title only toggles the panel; any other item
        // closes an open panel first. Returning true marks the item as selected.
        custom_nav_web.setOnNavigationItemSelectedListener {
            if (!panelHidden && it.title != "") {
                animate()
            }
            when (it.title) {
                "" -> {
                    animate()
                }
                "Attendance" -> {
                    startActivity<Attendance>()
                }
                "Notifications" -> {
                    Log.e("THis condition", "is satisied so iam triggering this event as it can cauuse liner distrubution of failure")
                    startActivity(Intent(this, ShooliniNotification::class.java))
                }
                "Shuttle" -> {
                    // Shuttle opens TrackMap only after the permission, Play services and
                    // location-settings checks in checkLocationAndOpen.
                    checkLocationAndOpen(false)
                }

                "Home" -> {
                    // Home finishes this activity and returns to whatever started it.
                    finish()
                }
                "Checkout Book" -> {
                    // Library checkout needs a stored MAIN_USERNAME; the scan uses request code
                    // 111, which onActivityResult routes to connectWithLibrary.
                    if (sharedPreferences.getString("MAIN_USERNAME", "") != "") {
                        val integrator = IntentIntegrator(this).apply {

                            IntentIntegrator.REQUEST_CODE = 111
                            setOrientationLocked(false)
                            setBeepEnabled(true)
                            captureActivity = Scanner::class.java
                        }
                        integrator.initiateScan()
                    } else {
                        toast("Please login first...")
                    }
                }
            }
            true
        }


        // A user refresh reloads without the HUD and clears session, so the next page report can
        // request user data again.
        pull_me_refresh.setOnRefreshListener {
            if (!panelHidden) {
                animate()
            }
            session = false
            isRefreshing = true
            shoolini_web_view.reload()
        }
        // Applies the cached guardian flag before the server replies: 1 shows the guardian button
        // and label, other numbers hide them, a missing value hides them, and a non-numeric value
        // is only logged, leaving the layout's default visibility.
        var guardianModule: String? = sharedPreferences.getString("MYGUARDIAN_MODULE_SHOULD_VISIBLE", null)
        if (guardianModule != null) {
            try {
                if (guardianModule.toInt() == 1) {
                    btn_sync11_web.visibility = View.VISIBLE
                    textView88_web.visibility = View.VISIBLE
                } else {
                    btn_sync11_web.visibility = View.GONE
                    textView88_web.visibility = View.GONE
                }
            } catch (e: Exception) {
                Log.e("WebViewActivity =>", "Number conversion fail")
                e.printStackTrace()
            }
        } else {
            btn_sync11_web.visibility = View.GONE
            textView88_web.visibility = View.GONE
        }
        // Sizes the panel to 60dp tall with a -59dp bottom margin below rel_web; checkForUpdate
        // switches it to 120dp and -119dp when the guardian module is on, so the margin's size
        // stays one less than the height.
        updateControls(-59, 60)
    }

    /**
     * Fetches remote config with a 6-hour cache (60 × 60 × 6 = 21600 seconds), or no cache in
     * developer mode, and activates the fetched values only on success. onCreate switches
     * developer mode off, so 21600 applies here.
     */
    private fun fetchRemoteConfigs() {
        try {
            firebaseRemoteConfig?.let {
                var cacheExpiration: Long = 60 * 60 * 6 // 6 hr
                if (it.info.configSettings.isDeveloperModeEnabled) {
                    cacheExpiration = 0
                }
                it.fetch(cacheExpiration).addOnCompleteListener {
                    if (it.isSuccessful) {
                        firebaseRemoteConfig?.activateFetched()
                    } else {
                        Log.e("Fetch failed", "true")
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Replaces the panel's layout params: full width, placed below rel_web, with height and bottom
     * margin both given in dp and passed through Helper.dpToPx. Each call discards the previous
     * params.
     */
    private fun updateControls(margin: Int, height: Int) {
        val params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Helper.dpToPx(height, this@WebViewActivity))
        params.addRule(RelativeLayout.BELOW, R.id.rel_web)
        params.setMargins(0, 0, 0, Helper.dpToPx(margin, this@WebViewActivity))
        hello11_web.layoutParams = params
    }

    /**
     * Toggles the slide-up panel. Opening turns its background white and slides the nav bar and
     * panel up by the panel's height less 10px, so a 180px panel ends at translationY -170.
     * Closing slides both back to 0 and restores colorPrimary only after 280ms, the same as the
     * animation time, so the colour changes once the slide ends.
     */
    private fun animate() {
        if (panelHidden) {
            panelHidden = false
            hello11_web.setBackgroundColor(resources.getColor(R.color.White))
            val animate = custom_nav_web.animate().translationY(-hello11_web.height.toFloat() + 10f)
            animate.duration = 280
            hello11_web.animate().translationY(-hello11_web.height.toFloat() + 10f).duration = 280
        } else {
            panelHidden = true
            val animate = custom_nav_web.animate().translationY(0f)
            animate.duration = 280
            hello11_web.animate().translationY(0f).duration = 280
            val handler = Handler()
            val runnable = Runnable {
                kotlin.run {
                    hello11_web.setBackgroundColor(resources.getColor(R.color.colorPrimary))
                }
            }
            handler.postDelayed(runnable, 280)
        }

    }

    /**
     * Returns true only when Play services report SUCCESS. A recoverable error shows Google's
     * resolution dialog with request code 199, and an unrecoverable one shows a toast and finishes
     * the activity; in both cases the caller gets false.
     */
    private fun checkPlayServices(): Boolean {
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show()
            } else {
                toast("This device not supported")
                finish()
            }
            return false
        }
        return true
    }

    /**
     * Opens Attendance when attendance is true, otherwise TrackMap, after three checks: runtime
     * permissions on API 23 and above, Play services, and the device location settings. The
     * settings check is asynchronous, so the decision is made in its callback, which reads the
     * flags captured here. If permissions aren't granted, nothing more happens here.
     */
    fun checkLocationAndOpen(attendance: Boolean) {
        var permissionChecked = false
        var playServicesAvailable = false
        var locationChecked = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionHelper = PermissionHelper(this, permissionsRequired)
            if (permissionHelper.checkPermissions()) {
                permissionChecked = true
            }
        } else {
            permissionChecked = true
        }
        // When this returns false, checkPlayServices may already have shown a dialog or finished
        // the activity.
        if (checkPlayServices()) {
            Log.e("TAG", "All Setting satisfied")
            playServicesAvailable = true
        }
        val pinfo = try { packageManager.getPackageInfo("com.google.android.gms", 0) } catch (e: PackageManager.NameNotFoundException) { null }
        val versionCode = pinfo?.versionCode
        if (permissionChecked) {
            // A fresh client is built on every call and is disconnected as soon as the settings
            // result arrives.
            val googleApiClient = GoogleApiClient.Builder(this).addApi(LocationServices.API).build()
            googleApiClient.connect()
            // High accuracy, a 10-second interval and a 5-second fastest interval; the request is
            // only used to ask whether the current settings can satisfy it.
            val locationRequest = LocationRequest.create()
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            locationRequest.interval = (10000).toLong()
            locationRequest.fastestInterval = (5000).toLong()
            val builder = LocationSettingsRequest
                    .Builder().addLocationRequest(locationRequest)
            // setAlwaysShow(true) marks location as required for the resolution dialog, and
            // setNeedBle(true) adds Bluetooth low energy scanning to what the check asks for.
            builder.setAlwaysShow(true)
            builder.setNeedBle(true)
            val result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
            result.setResultCallback(object : ResultCallback<LocationSettingsResult> {
                override fun onResult(result: LocationSettingsResult) {
                    googleApiClient.disconnect()
                    val status = result.status
                    // SUCCESS opens the target only if all three flags hold; RESOLUTION_REQUIRED
                    // shows the system dialog, whose answer comes to onActivityResult under
                    // REQUEST_CHECK_SETTING; SETTINGS_CHANGE_UNAVAILABLE shows a toast and still
                    // opens the target. Other status codes do nothing.
                    when (status.statusCode) {
                        LocationSettingsStatusCodes.SUCCESS -> {
                            Log.e("TAG1", "All Setting satisfied")
                            locationChecked = true
                            Log.e("Values of variables", "$playServicesAvailable and $locationChecked and $permissionChecked")
                            if (playServicesAvailable && locationChecked && permissionChecked) {
                                if (attendance) {
                                    startActivity<Attendance>()
                                } else {
                                    startActivity<TrackMap>()
                                }
                            } else {
                                Log.e("Web", "One of the check failed$playServicesAvailable$locationChecked$permissionChecked")
                            }
                        }
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                            Log.e("Location", "Location Setting not satisfied")
                            try {
                                status.startResolutionForResult(this@WebViewActivity, REQUEST_CHECK_SETTING)
                            } catch (e: IntentSender.SendIntentException) {
                                Log.e("TAG", "Pending intent is unable to execute request")
                            }

                        }
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                            Log.e("Location", "Location setting cannot be change please change it manually")
                            toast("Location setting cannot be change please change it manually")
                            if (attendance) {
                                startActivity<Attendance>()
                            } else {
                                startActivity<TrackMap>()
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Dispatches by request code: the location-settings answer, the file-chooser answer, and
     * everything else as a possible IntentIntegrator scan result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CHECK_SETTING -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        Log.e("ALL", "Required change are successfully made")
                        // An accepted settings change opens TrackMap; a cancel only shows a toast.
                        startActivity<TrackMap>()
                    }
                    Activity.RESULT_CANCELED -> {
                        toast("Location need to get turn on to get Services")
                    }
                }
            }
            PICKFILE_REQUEST_CODE -> {
                try {
                    // With no pending callback there is nothing to answer. The picked content Uri
                    // is wrapped in a one-element array; a cancelled picker gives null data, so
                    // null is delivered, which the WebView takes as no file chosen. Clearing the
                    // callback lets the next chooser register its own.
                    if (valueCallback == null) return
                    var results: Array<Uri>? = null
                    if (data != null) {
                        val dataString = data.dataString
                        if (dataString != null) {
                            results = arrayOf(Uri.parse(dataString))
                        }

                    }
                    valueCallback?.onReceiveValue(results)
                    valueCallback = null
                } catch (e: Exception) {
                    e.printStackTrace()
                    super.onActivityResult(requestCode, resultCode, data)
                }

            }
            else -> {

                // parseActivityResult returns null for codes that aren't the scanner's, which then
                // go to super. Code 111 sends the raw contents to connectWithLibrary; other scans
                // must be a valid URL. Portal URLs load in this WebView and any other URL opens
                // externally; for example, an http link on the portal host goes outside because
                // isPortalUrl requires https. Null contents, as from a cancelled scan, do nothing.
                val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
                if (result != null) {
                    if (result.contents != null) {
                        if (requestCode == 111) {
                            connectWithLibrary(result.contents)
                        } else if (!URLUtil.isValidUrl(result.contents)) {
                            toast("Seem's like not a valid code.")

                        } else {
                            val scanned = Uri.parse(result.contents)
                            if (isPortalUrl(scanned)) {
                                shoolini_web_view.loadUrl(result.contents)
                            } else {
                                try {
                                    startActivity(Intent(Intent.ACTION_VIEW, scanned))
                                } catch (e: Exception) {
                                    toast("No program found to open this kind of file.")
                                    e.printStackTrace()
                                }
                            }
                        }

                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }

    /**
     * Both comparisons ignore case; a null scheme or host fails them, since a nullable String's
     * equals with a non-null argument is false for a null receiver. Decides which geolocation
     * prompts are granted and which scanned links stay in the WebView.
     */
    private fun isPortalUrl(uri: Uri): Boolean {
        return uri.scheme.equals("https", ignoreCase = true) &&
                uri.host.equals("my.shooliniuniversity.com", ignoreCase = true)
    }

    /**
     * Issues a scanned book: needs USERNAME in preferences, runs ShooliniTaskManager with the key
     * issue and the arguments barcode then username, and reads the response as Library JSON. The
     * progress dialog is dismissed on every path through the callback. When the response has no
     * error, the WebView is sent to the library details page, through a one-touch login first if
     * it is on a landing page.
     */
    private fun connectWithLibrary(barcode: String) {
        val username: String? = sharedPreferences.getString("USERNAME", null)

        if (username != null) {
            val dialog = ACProgressFlower.Builder(this@WebViewActivity)
                    .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                    .themeColor(Color.WHITE)
                    .text(resources.getString(R.string.loading_string))
                    .fadeColor(Color.DKGRAY).build()
            dialog.show()
            ShooliniTaskManager<String>("issue", object : AsyncGeneric {
                override fun <T> onTaskCompleted(response: T) {
                    try {
                        dialog.dismiss()
                        if (response != null) {
                            val gson = Gson()
                            // Gson fills Library by field name; a response that isn't Library JSON
                            // throws into the catch below, which only dismisses and logs.
                            val dataObject = gson.fromJson<Library>(response.toString(), Library::class.java)
                            //The book sheet
                            val fragment = ScannerFragment()
                            if(!dataObject.error || dataObject.error){
                                fragment.arguments = libraryArguments(dataObject, false);
                                fragment.show(supportFragmentManager, fragment.tag)
                            }
                            if (!dataObject.error) {
                                // A landing page is the site root, or the root plus INDEX_PAGE
                                // (default indexm.php) as stored by checkForUpdate. FROMLIB is set
                                // before the login is submitted, so onPageFinished loads the
                                // library page once the login response arrives.
                                val index = sharedPreferences.getString("INDEX_PAGE", "indexm.php")
                                if (shoolini_web_view.url == "https://my.shooliniuniversity.com/" + index || shoolini_web_view.url == "https://my.shooliniuniversity.com/") {
                                    //File reside on the initial page Folder go from this

                                    sharedPreferences.edit().putBoolean("FROMLIB", true).apply()
                                    submitOneTouchLogin()


                                } else {
                                    // File resides in directory getback to index page and do the needful
                                    shoolini_web_view.loadUrl("https://my.shooliniuniversity.com/library/student_library_details.php")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        dialog.dismiss()
                        e.printStackTrace()
                    }
                }

            }).execute(barcode, username)
        } else {
            toast("Please login first")
        }
    }


    /**
     * Wraps the Library response in a Bundle under LIBRARY for ScannerFragment; putSerializable
     * accepts it because Library is Serializable.
     */
    private fun libraryArguments(libraryResponse: Library, error: Boolean): Bundle {
        val args = Bundle()
        args.putSerializable("LIBRARY", libraryResponse)
        return args
    }

    /**
     * Back walks WebView history except on the three landing pages (root, root plus INDEX_PAGE,
     * dashboard/index.php), where it falls through to the default key handling; with no history it
     * also falls through.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && shoolini_web_view.canGoBack()) {
            val index = sharedPreferences.getString("INDEX_PAGE", "indexm.php")
            Log.v("THE URL IS", shoolini_web_view.url ?: "")
            if (shoolini_web_view.url == "https://my.shooliniuniversity.com/" || shoolini_web_view.url == "https://my.shooliniuniversity.com/" + index || shoolini_web_view.url == "https://my.shooliniuniversity.com/dashboard/index.php") {
            } else {
                shoolini_web_view.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }


    /**
     * Handles the page-state reply. "0" means the session expired: IS_SESSION is cleared and the
     * attendance item goes back to Notifications. Any other value is "&"-separated: code,
     * username, an optional attendance flag and an optional start page. Example: "11&ab12&1&home"
     * marks an employee, enables Attendance, stores home as CURRENT_PAGE_START and sets
     * IS_SESSION. parts[0] must parse as an integer; codes other than 10 and 11 only update the
     * username and page data.
     */
    @Suppress("unused")
    fun javaScriptCallFinished(value: String) {
        if (value == "0") {
            // session expired
            val sessionPreferences = getSharedPreferences("default", Context.MODE_PRIVATE)
            sessionPreferences.edit().putBoolean("IS_SESSION", false).apply()
            session = false
            if (custom_nav_web.menu.findItem(R.id.action_attendance) != null) {
                custom_nav_web.menu.findItem(R.id.action_attendance)
                        .title = "Notifications"
                custom_nav_web.menu.findItem(R.id.action_attendance)
                        .icon = resources.getDrawable(R.drawable.ic_notifications_white_24dp)
            }


        } else {

            //session not expired
            val parts = value.split("&")
            try {
                // A value without "&" has no parts[1]; the exception is logged and processing goes
                // on with parts[0].
                storeUsername(parts[1])
            } catch (e: Exception) {
                Log.e("Exception", "Exception of Index out of bound")
                e.printStackTrace()
            }
            // Code 10 records the user type, calls NotificationUtils.sendAdditionalDataToServer
            // with the stored FCM_TOKEN (empty if missing) unless REQUEST is true, and requests
            // user data as caller web. session is set after that call, so only the first report of
            // a session sends the request.
            if (parts[0].toInt() == 10){
                sharedPreferences.edit().putString("CURRENT_NOTIFICATION_USER","user").apply()
                if(!sharedPreferences.getBoolean("REQUEST", false)){
                    NotificationUtils.sendAdditionalDataToServer(this,sharedPreferences.getString("FCM_TOKEN", "") ?: "")
                }
                requestUserData("web")
                session = true
            }

            // Code 11 records the employee type; a third part of 1 turns the attendance item into
            // an enabled Attendance entry.
            if (parts[0].toInt() == 11) {
                    sharedPreferences.edit().putString("CURRENT_NOTIFICATION_USER","emp").apply()
                if (parts.size > 2 && parts[2] == "1") {
                    if (custom_nav_web.menu.findItem(R.id.action_attendance) != null) {
                        custom_nav_web.menu.findItem(R.id.action_attendance).title = "Attendance"
                        custom_nav_web.menu.findItem(R.id.action_attendance).icon = resources.getDrawable(R.drawable.ic_edit_white_24dp)
                        custom_nav_web.menu.findItem(R.id.action_attendance).isEnabled = true
                    }
                }
                if (!sharedPreferences.getBoolean("REQUEST", false)){
                    NotificationUtils.sendAdditionalDataToServer(this, sharedPreferences.getString("FCM_TOKEN", "")?: "")
                }

            }

            if (parts.size > 3) {
                sharedPreferences.edit().putString("CURRENT_PAGE_START", parts[3]).apply()
            }
            // MAIN_FIRST makes this initial MAIN_USERNAME write happen only once; storeUsername
            // above also writes MAIN_USERNAME on every report.
            if (!sharedPreferences.getBoolean("MAIN_FIRST", false)) {
                sharedPreferences.edit {
                    putString("MAIN_USERNAME", parts[1].toUpperCase())
                    putBoolean("MAIN_FIRST", true)
                }

            }
            @Suppress("DEPRECATION") val sessionPreferences = getSharedPreferences("default", Context.MODE_PRIVATE)
            sessionPreferences.edit().putBoolean("IS_SESSION", true).apply()
        }
    }



    /**
     * Stores the reported username, upper-cased, as both USERNAME and MAIN_USERNAME. When it
     * differs, ignoring case, from the stored MAIN_USERNAME, Util().createIdCard runs first with
     * the new name; the comparison comes before the write, so it sees the previous user.
     */
    private fun storeUsername(username: String?) {
        val pref = getSharedPreferences("default", Context.MODE_PRIVATE)

        if (username != null) {
            if (!sharedPreferences.getString("MAIN_USERNAME", "")!!.equals(username, true)) {
                Util().createIdCard(this@WebViewActivity, username.toUpperCase(), true)
            }
        }

        pref.edit {
            putString("USERNAME", username!!.toUpperCase())
            putString("MAIN_USERNAME", username.toUpperCase())
        }
        pref.getString("FCM_TOKEN", "null")
    }

    /**
     * Offers to open the system location-source settings for the named provider; Cancel just
     * closes the dialog.
     */
    private fun showSettingAlert(provider: String) {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(provider + " Settings")
        alertDialog.setMessage(provider + " is not enabled! Want to go to settings menu?")
        alertDialog.setPositiveButton("Settings") { _, _ ->
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(intent)
        }
        alertDialog.setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
        alertDialog.show()
    }

    /**
     * Clears this activity from the Guardian application object, the counterpart of
     * setCurrentActivity in onResume.
     */
    override fun onDestroy() {
        (application as com.symeNix.sunny.shoolini.MyGuardian.Utils.Guardian).clearCurrentActivity(this)
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right)
        super.onDestroy()
    }

    /**
     * Consumes one-shot preference flags left by other screens, clearing each before acting on it
     * so a later resume doesn't repeat it, then registers receivers and refreshes user data.
     */
    override fun onResume() {
        if (sharedPreferences.getBoolean("FACE_ID_USER_SUCCESS", false)) {
            sharedPreferences.edit().remove("FACE_ID_USER_SUCCESS").apply()
            shoolini_web_view.reload()
        }
        // ISCHECKOUT starts the library checkout scan, the same request-code-111 flow as the
        // Checkout Book item.
        if (sharedPreferences.getBoolean("ISCHECKOUT", false)) {
            sharedPreferences.edit().putBoolean("ISCHECKOUT", false).apply()
            IntentIntegrator(this).apply {
                IntentIntegrator.REQUEST_CODE = 111
                setOrientationLocked(false)
                setBeepEnabled(true)
                captureActivity = Scanner::class.java
            }.initiateScan()
        }
        // IS_FRAG opens the employee attendance page: from a landing page by setting FROMATT and
        // submitting the one-touch login, otherwise by loading the page directly.
        if (sharedPreferences.getBoolean("IS_FRAG", false)) {
            //avoid multiple request
            sharedPreferences.edit().putBoolean("IS_FRAG", false).apply()
            val index = sharedPreferences.getString("INDEX_PAGE", "indexm.php")
            if (shoolini_web_view.url == "https://my.shooliniuniversity.com/" + index || shoolini_web_view.url == "https://my.shooliniuniversity.com/") {
                //File reside on the initial page Folder go from this
                sharedPreferences.edit().putBoolean("FROMATT", true).apply()

                submitOneTouchLogin()


            } else {
                // File resides in directory getback to index page and do the needful
                shoolini_web_view.loadUrl("https://my.shooliniuniversity.com/employee/my_attendance.php")
            }

        }
        // SHOWATT and SHOWLECT pick the attendance or timetable page from
        // CURRENT_NOTIFICATION_USER in the same default file; when the type is unset nothing
        // loads, but the flag is still cleared.
        if (sharedPreferences.getBoolean("SHOWATT", false)) {
            sharedPreferences.edit().putBoolean("SHOWATT", false).apply()
            val pref: SharedPreferences = getSharedPreferences("default", Context.MODE_PRIVATE)
            val type = pref.getString("CURRENT_NOTIFICATION_USER","")
            if (type =="emp"){
                shoolini_web_view.loadUrl("https://my.shooliniuniversity.com/employee/my_attendance.php")
            }else if(type =="user"){
                shoolini_web_view.loadUrl("https://my.shooliniuniversity.com/api/studentDailyAttendance.php")
            }
        }
        if (sharedPreferences.getBoolean("SHOWLECT", false)) {
            sharedPreferences.edit().putBoolean("SHOWLECT", false).apply()
            val pref: SharedPreferences = getSharedPreferences("default", Context.MODE_PRIVATE)
            val type = pref.getString("CURRENT_NOTIFICATION_USER","")
            if (type =="emp"){
                shoolini_web_view.loadUrl("https://my.shooliniuniversity.com/timetable/teacher_timetable.php")
            }else if(type =="user"){
                shoolini_web_view.loadUrl("https://my.shooliniuniversity.com/timetable/student_timetable.php")
            }
        }
        (application as com.symeNix.sunny.shoolini.MyGuardian.Utils.Guardian).setCurrentActivity(this@WebViewActivity)
        // Pairs with the unregister in onPause; unregistering a receiver that was never registered
        // throws, so both sides share the same null check.
        if (connectivityReceiver != null)
            registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mRegistrationBroadcastReceiver, IntentFilter("pushNotification"))

        //on resume for web view
        if (intent.hasExtra("fromGuardian")) {
            // The fromGuardian extra forces one reload and is then removed, so later resumes don't
            // reload again; onNewIntent stores new intents so such an extra reaches this check.
            shoolini_web_view.reload()
            intent.removeExtra("fromGuardian")

        }
        // Caller app always sends the request for the user type, unlike the page-report path.
        requestUserData()
        super.onResume()
    }

    /**
     * Replaces getIntent(), so onResume reads extras from the latest launch rather than the first.
     */
    override fun onNewIntent(intent: Intent?) {
        setIntent(intent)
        super.onNewIntent(intent)
    }

    /**
     * Mirrors the registrations in onResume and clears posted notifications through
     * NotificationUtils whenever the activity leaves the foreground.
     */
    override fun onPause() {
        if (connectivityReceiver != null)
            unregisterReceiver(connectivityReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver)
        NotificationUtils.clearNotifications(applicationContext)
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right)
        super.onPause()
    }

    /**
     * Gson model of the version endpoint's response, with property names matching the JSON keys.
     * Module flags come as strings such as "0" or "1", and numeric ones such as batch_id are
     * parsed with toInt() in checkForUpdate.
     */
    data class version(var android_version : Int,
                       var ios_version :Float,
                       var update_type :Int,
                       var batch_id : String?,
                       var transport_allocation_status : String?,
                       var status : String?,
                       var transport_module:String?,
                       var myguardian_module: String?,
                       var my_card_module:String?,
                       var check_out_module: String?,
                       var emp_attendance_module:String?,
                       var notifications_module : String?,
                       var my_device_module: String?,
                       var mobile_index_page : String?,
                       var more_module: String?,
                       var market_module:String?,
                       var geo_module : String?,
                       var scan_module : String?,
                       var access_key:String?,
                       var secret_key: String?,
                       var institute_latitude :String?,
                       var institute_longitude:String?
    )

    /**
     * Skips the server check when the installed version code can't be read; showDialog goes on to
     * Util().createIdCard.
     */
    fun checkForAppUpdate(showDialog: Boolean = true) {
        val versionCode = currentVersion()
        if (versionCode != null) {
            checkForUpdate(versionCode,showDialog)
        }
    }

    /**
     * Posts the stored MAIN_USERNAME and applies the response: institute coordinates, index page,
     * update prompt, ID-card triggers and per-module visibility. Each module flag is also cached
     * under a SHOULD_VISIBLE key, so applyCachedModuleFlags can reapply it when the request fails
     * or the handling throws. A 45000ms timeout with zero retries means a single attempt.
     */
    private fun checkForUpdate(currentVersion: Int,showDialog:Boolean){

        val map = HashMap<String,String>()
        map["username"] = sharedPreferences.getString("MAIN_USERNAME", "") ?: ""
        val gsonRequest = GsonRequest<version>(Request.Method.POST,
                "https://my.shooliniuniversity.com/api/app_version1.php",
                version::class.java,
                map,
                null,
                Response.Listener {
                    try {

                        // Coordinates are stored only as a pair.
                        if(it.institute_latitude != null && it.institute_longitude != null){
                            sharedPreferences.edit().putString("INSTITUTE_LAT",it.institute_latitude!!).putString("INSTITUTE_LNG",it.institute_longitude!!).apply()
                        }
                        // INDEX_PAGE feeds the landing-page checks in onKeyDown, onResume,
                        // connectWithLibrary and submitOneTouchLogin; putString with null removes
                        // the key, so those readers fall back to indexm.php.
                        sharedPreferences.edit().putString("INDEX_PAGE",it.mobile_index_page).apply()
                        // Example: installed 40 and server 41 shows the update dialog; an equal or
                        // lower server value shows nothing.
                        if(it.android_version > currentVersion){
                            showUpdateDialog(it.update_type)
                        }
                        // The server sends -1 for no batch; any other batch differing from
                        // PREVIOUS_BATCH_ID (default -1) is stored and triggers
                        // Util().createIdCard. Example: stored 3 and server 4 triggers once, and
                        // the next response with 4 doesn't.
                        if(it.batch_id != null){
                            if(it.batch_id!!.toInt() != -1){
                                if(it.batch_id!!.toInt() != sharedPreferences.getInt("PREVIOUS_BATCH_ID", -1)){
                                    sharedPreferences.edit().putInt("PREVIOUS_BATCH_ID",it.batch_id!!.toInt()).apply()
                                    Util().createIdCard(this, sharedPreferences.getString("MAIN_USERNAME", "") , showDialog)
                                }
                            }

                        }
                        // A change in either transport_allocation_status or status against the
                        // stored pair (both default -1) stores both values and calls
                        // Util().createIdCard.
                        if (it.transport_allocation_status != null && it.status != null){
                            if(sharedPreferences.getInt("PREVIOUS_TRANSPORT_ID", -1) != it.transport_allocation_status!!.toInt() || sharedPreferences.getInt("PREVIOUS_UNKNOWN_STATUS",-1) != it.status!!.toInt()){
                                sharedPreferences.edit().putInt("PREVIOUS_TRANSPORT_ID", it.transport_allocation_status!!.toInt()).putInt("PREVIOUS_UNKNOWN_STATUS",it.status!!.toInt()).apply()
                                Util().createIdCard(this, sharedPreferences.getString("MAIN_USERNAME","") ,showDialog)
                            }
                        }

                        // For menu items, "0" removes the item for this activity's lifetime, and
                        // other values leave the menu as inflated, so a later "1" doesn't bring a
                        // removed item back.
                        if (it.transport_module != null){
                            sharedPreferences.edit().putString("TRANSPORT_MODULE_SHOULD_VISIBLE",it.transport_module).apply()
                            if(it.transport_module == "0"){
                                custom_nav_web.menu.removeItem(R.id.action_navigation)
                            }
                        }

                        if (it.check_out_module != null){
                            sharedPreferences.edit().putString("CHECKOUT_MODULE_SHOULD_VISIBLE",it.check_out_module).apply()
                            if(it.check_out_module == "0"){
                                custom_nav_web.menu.removeItem(R.id.action_book_issue)
                            }

                        }

                        // Notifications is disabled rather than removed; javaScriptCallFinished
                        // and openAttendance can re-enable the same item as Attendance.
                        if(it.notifications_module != null){
                            sharedPreferences.edit().putString("NOTIFICATION_MODULE_SHOULD_VISIBLE",it.notifications_module).apply()
                            if(it.notifications_module == "0"){
                                custom_nav_web.menu.findItem(R.id.action_attendance).isEnabled = false
                            }
                        }

                        if(it.more_module != null){
                            sharedPreferences.edit().putString("MORE_MODULE_SHOULD_VISIBLE",it.more_module).apply()
                            if(it.more_module == "0"){
                                custom_nav_web.menu.removeItem(R.id.action_settings)
                            }
                        }
                        // Guardian flag: 0 hides the button and label, any other number shows them
                        // and enlarges the panel to 120dp with a -119dp margin, and a non-numeric
                        // value is only logged.
                        if(it.myguardian_module != null){
                            sharedPreferences.edit().putString("MYGUARDIAN_MODULE_SHOULD_VISIBLE",it.myguardian_module).apply()
                            try{
                                if(it.myguardian_module != null){
                                    if(it.myguardian_module!!.toInt() == 0){
                                        btn_sync11_web.visibility = View.GONE
                                        textView88_web.visibility = View.GONE
                                    }else{
                                        btn_sync11_web.visibility = View.VISIBLE
                                        textView88_web.visibility = View.VISIBLE
                                        updateControls(-119, 120)
                                    }
                                }
                            }catch (e:Exception){
                                Log.e("WebViewActivity =>", "Number conversion fail")
                                e.printStackTrace()
                            }
                        }
                        if(it.my_card_module != null){
                            sharedPreferences.edit().putString("MYCARD_MODULE_SHOULD_VISIBLE",it.my_card_module).apply()
                            if(it.my_card_module == "0"){
                                btn_instagram11_web.visibility = View.GONE
                                textView151_web.visibility = View.GONE
                            }
                        }
                        if(it.my_device_module != null){
                            sharedPreferences.edit().putString("MYDEVICE_MODULE_SHOULD_VISIBLE",it.my_device_module).apply()
                            if(it.my_device_module == "0"){
                                btn_device11_web.visibility = View.GONE
                                textView178_web.visibility = View.GONE
                            }
                        }
                        if(it.market_module != null){
                            sharedPreferences.edit().putString("MARKET_MODULE_SHOULD_VISIBLE",it.market_module).apply()
                            if(it.market_module == "0"){
                                market_button.visibility = View.GONE
                                market_label.visibility = View.GONE
                            }
                        }
                        // Geo and scan flags hide their controls on 0 and show them on 1; any
                        // other value leaves them as they are.
                        if(it.geo_module != null){
                            sharedPreferences.edit().putString("GEO_MODULE_SHOULD_VISIBLE",it.geo_module).apply()
                            if(it.geo_module == "0"){
                                btn_tree.visibility = View.GONE
                                textView_pdf_web.visibility = View.GONE
                            }else if(it.geo_module == "1"){
                                btn_tree.visibility = View.VISIBLE
                                textView_pdf_web.visibility = View.VISIBLE
                            }
                        }
                        if(it.scan_module != null){
                            sharedPreferences.edit().putString("SCAN_MODULE_SHOULD_VISIBLE",it.scan_module).apply()
                            if(it.scan_module == "0"){
                                btn_scan_qr_web.visibility = View.GONE
                                scan_label.visibility = View.GONE
                            }else if(it.scan_module == "1"){
                                btn_scan_qr_web.visibility = View.VISIBLE
                                scan_label.visibility = View.VISIBLE
                            }
                        }
                        // The two key fields are stored only together.
                        if (it.access_key != null && it.secret_key != null){
                            sharedPreferences.edit().putString("AWS_ACCESS_KEY",it.access_key).putString("AWS_SECRET_KEY",it.secret_key).apply()
                        }

                    }catch (e:Exception) {
                        // Handling stops at the first exception, so flags applied before it stay
                        // in effect and the cached ones are applied on top.
                        applyCachedModuleFlags()
                        e.printStackTrace()
                    }

                },
                Response.ErrorListener {
                    applyCachedModuleFlags()
                    it.printStackTrace()
        })
        gsonRequest.retryPolicy = DefaultRetryPolicy(
                45000,
                0,
                1f
        )
        VolleySingleton.getInstance(this).addToRequestQueue(gsonRequest)
    }



    /**
     * Reapplies the last cached flags: Helper().applyCachedModuleFlags gets the preferences and
     * the navigation view, and the card, device and guardian controls are hidden here when their
     * cached value is "0". A missing cache entry leaves the view unchanged.
     */
    private fun applyCachedModuleFlags(){
        val myCardModule = sharedPreferences.getString("MYCARD_MODULE_SHOULD_VISIBLE",null)
        val myDeviceModule = sharedPreferences.getString("MYDEVICE_MODULE_SHOULD_VISIBLE",null)
        val myGuardianModule = sharedPreferences.getString("MYGUARDIAN_MODULE_SHOULD_VISIBLE",null)

        Helper().applyCachedModuleFlags(sharedPreferences, custom_nav_web)

        if(myCardModule == "0"){
            btn_instagram11_web.visibility = View.GONE
            textView151_web.visibility = View.GONE
        }
        if(myDeviceModule == "0"){
            btn_device11_web.visibility = View.GONE
            textView178_web.visibility = View.GONE
        }
        if(myGuardianModule == "0"){
            btn_sync11_web.visibility = View.GONE
            textView88_web.visibility = View.GONE
        }

    }

    /**
     * Not cancelable, so only a button closes it. update_type 0 adds Cancel, 1 adds Exit App,
     * which finishes this activity, and any other value leaves Update as the only button; Update
     * opens R.string.pkg_uri with ACTION_VIEW.
     */
    private fun showUpdateDialog(update_type:Int){
        var builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.title_string))
        builder.setIcon(R.drawable.web_bot)
        builder.setMessage(resources.getString(R.string.update_msg))
        builder.setPositiveButton(resources.getString(R.string.update)) { dialog, _ ->
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.pkg_uri))))
            dialog.dismiss()
        }
        when(update_type){
            0 -> builder.setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }

            1 -> builder.setNegativeButton("Exit App"){dialog,_ ->
                dialog.dismiss()
                this@WebViewActivity.finish()
            }
        }
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Reads versionCode of the package named by the literal id; a NameNotFoundException is logged
     * and null returned, which makes checkForAppUpdate skip the server check.
     */
    private fun currentVersion() : Int?{
        var versionCode: Int? = null
        var packageInfo: PackageInfo? = null
        try{
            packageInfo =packageManager.getPackageInfo("com.symeNix.sunny.shoolini",0)
        }catch (e:PackageManager.NameNotFoundException){
            e.printStackTrace()
            Log.e("PACKAGE","not Found")
        }
        if (packageInfo != null){
            versionCode = packageInfo.versionCode
        }
        return versionCode
    }

    /**
     * Offers to save oneTouchUsername and oneTouchPassword as the one-touch credentials that
     * submitOneTouchLogin reads, and only appears when both are non-empty. The don't-ask button
     * stores ONE_TOUCH_DONT_ASK, and the window background is set to fully transparent around the
     * custom layout.
     */
    private fun enableOneTouchLogin(){
        if(oneTouchUsername.isNotEmpty() && oneTouchPassword.isNotEmpty()){
            val alert = Dialog(this)
            val view = LayoutInflater.from(this).inflate(R.layout.cutom_dialog_layout,null,false)
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE)
            alert.setContentView(view)
            alert.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00000000")))
            val enableWarning = view.findViewById<FancyButton>(R.id.enable_one_touch)
            val dontWarn = view.findViewById<FancyButton>(R.id.dont_ask_again)
            val cancelOp = view.findViewById<FancyButton>(R.id.cancel)
            view.findViewById<TextView>(R.id.dialog_description)
                    .text = resources.getString(R.string.no_credentials)

            enableWarning.setOnClickListener {
                // Re-checked at click time; on success both credentials and IS_ONE_TOUCH_ENABLED
                // are written in one apply.
                if(this.oneTouchUsername.isNotEmpty() && this.oneTouchPassword.isNotEmpty()){
                    sharedPreferences.edit().putString("ONE_TOUCH_USERNAME",oneTouchUsername).putString("ONE_TOUCH_PASSWORD",oneTouchPassword).putBoolean("IS_ONE_TOUCH_ENABLED",true).apply()
                    Toast.makeText(this,resources.getString(R.string.one_touch_success),Toast.LENGTH_LONG).show()
                }else{
                    Toast.makeText(this,resources.getString(R.string.one_touch_error),Toast.LENGTH_LONG).show()
                }
                alert.dismiss()
            }
            dontWarn.setOnClickListener {
                sharedPreferences.edit().putBoolean("ONE_TOUCH_DONT_ASK",true).apply()
                alert.dismiss()
            }
            cancelOp.setOnClickListener { alert.dismiss() }
            alert.show()
        }
    }

    /**
     * Handles the face-ID reply: the button is hidden first, so any reply not starting with "0"
     * leaves it hidden. A "0" reply shows it; on click, a three-part reply such as "0,A12,7"
     * stores A12 as FACE_ID_USER_CODE and 7 as FACE_ID_USER_ID and opens FaceIdActivity, while
     * other part counts make the click do nothing. onResume reloads the page when
     * FACE_ID_USER_SUCCESS is set.
     */
    @Suppress("unused")
    fun javaScriptFaceCallFinished(value: String?) {
        face_id.hide()
        if(!value.isNullOrEmpty()){
            val ans = value.split(",")
            if(ans[0] == "0"){
                face_id.show()
                face_id.setOnClickListener {
                    if(ans.size == 3){
                        sharedPreferences.edit().putString("FACE_ID_USER_CODE", ans[1]).apply()
                        sharedPreferences.edit().putString("FACE_ID_USER_ID", ans[2]).apply()
                        startActivity(Intent(this, FaceIdActivity::class.java))
                    }
                }
            }
        }
    }

    /**
     * Fills and submits the login form with the stored one-touch credentials; evaluateJavascript
     * needs API 19. It acts only when both credentials exist and the WebView is on a landing page,
     * and expects elements with the ids username, password and submit_button.
     */
    private fun submitOneTouchLogin(){
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            val oneTouchUsername = sharedPreferences.getString("ONE_TOUCH_USERNAME",null)
            val oneTouchPassword = sharedPreferences.getString("ONE_TOUCH_PASSWORD",null)

            if(oneTouchUsername != null && oneTouchPassword != null){
                val index = sharedPreferences.getString("INDEX_PAGE", "indexm.php")
                if((shoolini_web_view.url == "https://my.shooliniuniversity.com/$index") || (shoolini_web_view.url == "https://my.shooliniuniversity.com/")){
                    // Stored credentials are passed as escaped JS string literals
                    shoolini_web_view.evaluateJavascript("document.getElementById('username').value = ${JSONObject.quote(oneTouchUsername)}"){}
                    shoolini_web_view.evaluateJavascript("document.getElementById('password').value = ${JSONObject.quote(oneTouchPassword)}"){}
                    // Calling submit() on the button's form sends it without firing the form's
                    // submit event handlers.
                    shoolini_web_view.evaluateJavascript("document.getElementById('submit_button').form.submit();"){}
                }
            }

        }
    }

    /**
     * Turns the shared attendance item into an enabled Attendance entry with the edit icon; does
     * nothing if the item was removed.
     */
    private fun openAttendance(){
        if (custom_nav_web.menu.findItem(R.id.action_attendance) != null) {
            custom_nav_web.menu.findItem(R.id.action_attendance).title = "Attendance"
            custom_nav_web.menu.findItem(R.id.action_attendance).icon = resources.getDrawable(R.drawable.ic_edit_white_24dp)
            custom_nav_web.menu.findItem(R.id.action_attendance).isEnabled = true
        }
    }

    /**
     * Fetches hostel and attendance data for the user type only; any other
     * CURRENT_NOTIFICATION_USER, including the emp default when unset, does nothing, as does
     * caller web with an active session. The response is cached as JSON in ATTENDANCE_AREA and
     * sets the attendance item's title.
     */
    private fun requestUserData(caller:String = "app") {

           try {




               if (sharedPreferences.getString("CURRENT_NOTIFICATION_USER", "emp") != "user") {
               } else {
                   if (session && caller == "web") {
                   } else {
                       loader.visibility = View.VISIBLE
                       loading_att.visibility = ProgressBar.VISIBLE
                       status.visibility = TextView.GONE
                       retry.visibility = Button.GONE
                       val params = HashMap<String, String>()
                       params["username"] = sharedPreferences.getString("MAIN_USERNAME", "") ?: ""
                       val gsonRequest = GsonRequest<com.symeNix.sunny.shoolini.DataObject.Attendance>(Request.Method.POST,
                               "https://my.shooliniuniversity.com/api/gethostelsData.php",
                               com.symeNix.sunny.shoolini.DataObject.Attendance::class.java,
                               params,
                               null,

                               Response.Listener {
                                   loader.visibility = View.GONE

                                   sharedPreferences.edit().putString("ATTENDANCE_AREA",Gson().toJson(it).toString()).apply()
                                   // && binds tighter than ||: hostel attendance must be open and
                                   // the user a hosteler, or student attendance must be open.
                                   // Example: hosteler 0 with student attendance 1 opens
                                   // Attendance; hosteler 1 with hostel and student attendance
                                   // both 0 shows Notifications.
                                   if (it.mHostelattendanceopen == 1 && it.mHosteler == 1 || it.mStudentattendanceopen == 1) {
                                       openAttendance()
                                   } else {
                                       custom_nav_web.menu.findItem(R.id.action_attendance).title = "Notifications"
                                       custom_nav_web.menu.findItem(R.id.action_attendance).icon = resources.getDrawable(R.drawable.ic_notifications_white_24dp)
                                   }

                               },
                               Response.ErrorListener {
                                   showAttendanceError()
                                   it.printStackTrace()
                               }
                       )

                       gsonRequest.retryPolicy = DefaultRetryPolicy(
                               45000,
                               0,
                               1f
                       )
                       VolleySingleton.getInstance(this).addToRequestQueue(gsonRequest)

                   }
               }

           }catch (e:Exception){
               showAttendanceError()
               e.printStackTrace()
           }

    }

    /**
     * Replaces the spinner with the error text and a retry button; retry resets those views and
     * calls requestUserData with caller app, so the session check doesn't block it.
     */
    private fun showAttendanceError(){

            loading_att.visibility = ProgressBar.GONE
            status.visibility = TextView.VISIBLE
            retry.visibility = Button.VISIBLE
            status.text = ("Error in connection! Please try again")
            retry.setOnClickListener {
                loading_att.visibility = ProgressBar.VISIBLE
                status.visibility = TextView.GONE
                retry.visibility = Button.GONE
                requestUserData()
            }

    }

    /**
     * Gson model of the issue response; being Serializable lets libraryArguments put it in the
     * Bundle passed to ScannerFragment.
     */
    data class Library(
            var error: Boolean,
            var reason: String?,
            var name: String?,
            var issueDate: String?,
            var dueDate: String?,
            var issuedTo: String?,
            var userPhoto: String?) : Serializable
}
