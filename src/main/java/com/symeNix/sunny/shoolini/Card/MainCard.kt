/*
 * Shows the signed-in user's ID card as a two-sided flip view built from the "default"
 * SharedPreferences. It lets the user refresh the card, open other screens and scan library codes.
 * regenerateCard posts the username to the card API, writes the returned profile and transport
 * fields, then hands off to CardImageTask, which encodes the barcode and QR images into the same
 * preferences and calls initialize() back on the UI thread to redraw the card. onResume compares
 * the stored generation date with today and, on a new day, reruns only the QR step. A sliding
 * bottom panel of module buttons is sized by updateControls and toggled by animate().
 */
package com.symeNix.sunny.shoolini.Card

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cc.cloudist.acplibrary.ACProgressConstant
import cc.cloudist.acplibrary.ACProgressFlower

import com.android.volley.Request
import com.android.volley.Response
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.zxing.integration.android.IntentIntegrator
import com.symeNix.sunny.shoolini.About.About
import com.symeNix.sunny.shoolini.Activity.Scanner
import com.symeNix.sunny.shoolini.Activity.ScannerFragment
import com.symeNix.sunny.shoolini.Dashboard.DashboardWebHandler
import com.symeNix.sunny.shoolini.DataObject.CardObject
import com.symeNix.sunny.shoolini.Geo.GeoActivity
import com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian
import com.symeNix.sunny.shoolini.MyGuardian.Activity.GuardianSlides
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.ShooliniNotification.ShooliniNotification
import com.symeNix.sunny.shoolini.Singelton.GsonRequest
import com.symeNix.sunny.shoolini.Singelton.VolleySingleton
import com.symeNix.sunny.shoolini.TrackMap
import com.symeNix.sunny.shoolini.Util
import com.symeNix.sunny.shoolini.Utils.AsyncGeneric
import com.symeNix.sunny.shoolini.Utils.Helper
import com.symeNix.sunny.shoolini.Utils.ShooliniTaskManager
import com.symeNix.sunny.shoolini.Utils.SimpleGestureFilter
import com.symeNix.sunny.shoolini.WebViewActivity
import com.wajahatkarim3.easyflipview.EasyFlipView
import com.yalantis.taurus.PullToRefreshView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import mehdi.sakout.fancybuttons.FancyButton

import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 * Receives gesture callbacks from the SimpleGestureFilter it creates, which dispatchTouchEvent
 * feeds; the card's data itself is kept in preferences, not in fields.
 */
class MainCard : AppCompatActivity(), SimpleGestureFilter.SimpleGestureListener {



    /**
     * Set by the pull-to-refresh listener just before regenerateCard, which reads it to skip its
     * own progress dialog while the pull view shows its spinner, and then clears it.
     */
    private  var isRefreshing:Boolean = false

    /**
     * Assigned in onCreate and used by dispatchTouchEvent, so it must exist before the first touch
     * reaches the activity.
     */
    private lateinit var  detector : SimpleGestureFilter
    /**
     * True while the bottom panel and navigation bar sit at their resting position. animate()
     * flips it on each call, so every caller toggles the panel rather than opening or closing it.
     */
    var isPanelDown: Boolean = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_card)

        detector = SimpleGestureFilter(this, this)
        // setElevation is available only from API 21, hence the version check; older devices keep
        // the default shadow.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            val bottomNavigationView = findViewById<View>(R.id.custom_nav_web) as BottomNavigationView
            bottomNavigationView.setElevation(0f)
        }
        // Both hg and hg1 flip the same EasyFlipView, so tapping either area turns the card over.
        findViewById<LinearLayout>(R.id.hg).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<EasyFlipView>(R.id.myFlipView).flipTheView(true)
            }
        })

        findViewById<LinearLayout>(R.id.hg1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<EasyFlipView>(R.id.myFlipView).flipTheView(true)
            }
        })


        // The layout's button is relabelled here to serve as the card refresh control; its click
        // handler is set in initialize().
        findViewById<FancyButton>(R.id.btn_instagram11_web).setIconResource(R.drawable.card_refresh)
        findViewById<TextView>(R.id.textView151_web).setText("Refresh card")

        // Fills the card from stored preferences and wires the module buttons. CardImageTask's
        // onPostExecute calls it again after each refresh, which replaces the earlier click
        // listeners.
        initialize()


        val sharedPref = getSharedPreferences("default", Context.MODE_PRIVATE)
        findViewById<BottomNavigationView>(R.id.custom_nav_web).setOnNavigationItemSelectedListener( object :
            BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Branches match the item's visible title text, so changing a menu title in
                // resources stops that item from reaching its branch. An item with an empty title
                // toggles the panel instead of opening a screen.
                when (item.title) {
                    "" ->
                        animate()
                    "Notifications" -> {
                        Log.e("THis condition", "is satisied so iam triggering this event as it can cauuse liner distrubution of failure")

                        startActivity<ShooliniNotification>()
                    }
                    "Shuttle" -> {
                        startActivity<TrackMap>()
                    }

                    "Home" -> {
                        finish()
                    }
                    "Checkout Book" -> {
                        // Throughout this activity, MAIN_USERNAME is the login check: an empty or
                        // missing value means no user is signed in.
                        if (sharedPref.getString("MAIN_USERNAME", "") != "") {
                            sharedPref.edit().putBoolean("ISCHECKOUT", true).apply();
                            startActivity<WebViewActivity>()
                            finish()
                        } else {
                            toast("Please login first...")
                        }
                    }

                }
                // Returning true for every item, including titles that match no branch, marks the
                // tapped item as selected.
                return true
            }
        });


        // Pull-to-refresh needs a logged-in user; otherwise the spinner is stopped at once, so the
        // view does not stay in its refreshing state.
        findViewById<PullToRefreshView>(R.id.card_main_refresh).setOnRefreshListener(object :
            PullToRefreshView.OnRefreshListener {
            override fun onRefresh() {
                if (sharedPref.getString("MAIN_USERNAME", "") != "") {
                    // Must be set before regenerateCard runs, because regenerateCard checks it
                    // synchronously to decide whether to show its dialog.
                    isRefreshing = true
                    regenerateCard()
                    findViewById<PullToRefreshView>(R.id.card_main_refresh).setRefreshing(true)

                } else {
                    findViewById<PullToRefreshView>(R.id.card_main_refresh).setRefreshing(false)
                    toast("Please login first....")
                }
            }
        })


        findViewById<FancyButton>(R.id.market_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent: Intent = Intent(this@MainCard, DashboardWebHandler::class.java)
                intent.putExtra("executeUrl","https://portal.example/market/")
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
                // animate() toggles the panel. If the panel was up, it slides down behind the new
                // screen; if it was down, it slides up.
                animate()
            }
        })

        // const_layout_hgt
        val cc = findViewById<LinearLayout>(R.id.const_layout_hgt)
        // This runs before the first layout pass, when views are not yet measured, so the logged
        // height is 0.
        Log.e("The height of view ", cc.getHeight().toString())

       // Default panel: 60dp tall with a -59dp bottom margin. applyCachedModuleFlags() below may replace
       // it with 120/-119, so it must run after this call.
       updateControls(-59, 60)

        applyCachedModuleFlags(sharedPref)



    }

    /**
     * Reads the cached module switches, each stored as a string where "0" hides a module. Only the
     * guardian switch also changes the panel size.
     */
    private fun applyCachedModuleFlags(sharedPref: SharedPreferences) {
        val isGuardianVisible = sharedPref.getString("MYGUARDIAN_MODULE_SHOULD_VISIBLE",null)
        val isOtherVisible = sharedPref.getString("MYDEVICE_MODULE_SHOULD_VISIBLE",null)
        val isMarketVisible = sharedPref.getString("MARKET_MODULE_SHOULD_VISIBLE",null)

        Helper().applyCachedModuleFlags(sharedPref,findViewById<BottomNavigationView>(R.id.custom_nav_web)) /*BOTTOM NAV*/

        if (isOtherVisible == "0") {
            findViewById<FancyButton>(R.id.btn_device11_web).visibility = View.GONE
            findViewById<TextView>(R.id.textView178_web).visibility = View.GONE
        }


        // Any value other than "0", including a missing key (null), keeps the guardian buttons
        // visible. It also switches the panel to the taller 120dp layout, overriding the 60dp
        // default set in onCreate.
        if (isGuardianVisible == "0") {
            findViewById<FancyButton>(R.id.btn_sync11_web).visibility = View.GONE
            findViewById<TextView>(R.id.textView88_web).visibility = View.GONE
        }  else {
            updateControls(-119
            , 120)
        }

        // The market switch follows the same rule: only "0" hides it, and null or any other value
        // keeps the layout's default.
        if(isMarketVisible == "0") {
            findViewById<FancyButton>(R.id.market_button).visibility = View.GONE
            findViewById<TextView>(R.id.market_label).visibility = View.GONE
        }



    }

    /**
     * Builds fresh RelativeLayout params for hello11_web, so each call discards the previous ones.
     * The params are full width, with the height converted from dp, placed below frameLayout, with
     * the given bottom margin. With the values used here, the margin's magnitude is one dp less
     * than the height, e.g. height 60 with margin -59, or 120 with -119.
     */
    private fun updateControls(margin: Int, height: Int) {
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            Helper.dpToPx(height, this)
        );

        params.addRule(RelativeLayout.BELOW, R.id.frameLayout);
        params.setMargins(
            0, 0, 0,
            Helper.dpToPx(margin, this)
        )
        findViewById<RelativeLayout>(R.id.hello11_web).setLayoutParams(params);
    }

    /**
     * Every touch goes to the gesture detector first and is then dispatched normally, so gestures
     * are seen even when a child view consumes the event. The detector's return value is not used.
     */
    override fun dispatchTouchEvent(me: MotionEvent?): Boolean {

        // Call onTouchEvent of SimpleGestureFilter class
        detector.onTouchEvent(me)
        return super.dispatchTouchEvent(me)
    }

    /**
     * When CARD_GENERATED is set, draws both card faces from stored strings; otherwise it only
     * shows a toast. Either way it then applies the geo and scan module switches and sets the
     * button click listeners, on every call.
     */
    private fun initialize() {
        val sharedPref = getSharedPreferences("default", Context.MODE_PRIVATE)

        if (sharedPref.getBoolean("CARD_GENERATED", false)) {

            //STUDENT USERNAME IN CAPITALE LETTER
            val userName = sharedPref.getString("MAIN_USERNAME", "")
            // Only this front code is upper-cased; the back face's name line further down uses the
            // username as stored.
            findViewById<TextView>(R.id.user_code).text = userName?.toUpperCase()

            //NAME OF THE STUDENT AND VALIDITY
            findViewById<TextView>(R.id.user_name).text = sharedPref.getString("USERNAMECOMPLETE", "")
            findViewById<TextView>(R.id.valid_upto).text = "Valid Up to " + sharedPref.getString("VALIDITY", "")


            //THE QR AND BITMAPIMAGE DATA
            val photo = Base64.decode(sharedPref.getString("PHOTODATA", ""), Base64.DEFAULT)
            val barcode = Base64.decode(sharedPref.getString("BAR_CODE", ""), Base64.DEFAULT)
            val qrcode = Base64.decode(sharedPref.getString("QR_CODE", ""), Base64.DEFAULT)


            // All three images are stored as Base64 text. PHOTODATA comes from the API response,
            // while BAR_CODE and QR_CODE are written by CardImageTask. Decoding runs on the UI
            // thread each time initialize() is called.
            val bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.size)
            val barBitmap = BitmapFactory.decodeByteArray(barcode, 0, barcode.size)
            val qrBitmap = BitmapFactory.decodeByteArray(qrcode, 0, qrcode.size)

            //STUDENT photo and barcod
            findViewById<ImageView>(R.id.user_image).setImageBitmap(bitmap)
            // The front face's qrImage view receives the barcode bitmap. The QR bitmap is used
            // only on the back face, and only when transport data is present.
            findViewById<ImageView>(R.id.qrImage).setImageBitmap(barBitmap)

            val desig = sharedPref.getString("TRAN_DESIG", "")
            val mob   = sharedPref.getString("TRAN_MOB", "")
            val dest  = sharedPref.getString("TRAN_DEST", "")
            val validy = sharedPref.getString("TRAN_VAL", "")

            // The back face is filled only when all four transport values are non-empty. If any is
            // missing, as happens when the API response had no transportData, every back field is
            // cleared and a placeholder image is shown. For example, username s101 with
            // designation Staff gives the name line "s101 (Staff)", while the designation view
            // shows the full name.
            if(!desig.isNullOrEmpty() && !mob.isNullOrEmpty() && !dest.isNullOrEmpty() && !validy.isNullOrEmpty()) {
                findViewById<TextView>(R.id.textView9).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textView13).visibility = View.VISIBLE
                findViewById<TextView>(R.id.valid_back).visibility = View.VISIBLE
                (findViewById<ImageView>(R.id.qr_code_back)).setImageBitmap(qrBitmap)

                (findViewById<TextView>(R.id.name)).setText(userName + " (" + desig + ")")
                (findViewById<TextView>(R.id.designation)).text = sharedPref.getString("USERNAMECOMPLETE", "")
                (findViewById<TextView>(R.id.pickup)).text = dest
                (findViewById<TextView>(R.id.phone_no)).text = mob
                (findViewById<TextView>(R.id.valid_back)).setText("Valid upto " + validy)
            } else {
                (findViewById<TextView>(R.id.name)).setText("")
                (findViewById<TextView>(R.id.designation)).setText("")
                (findViewById<TextView>(R.id.pickup)).setText("")
                (findViewById<TextView>(R.id.phone_no)).setText("")
                (findViewById<TextView>(R.id.valid_back)).setText("")
                // INVISIBLE keeps these labels' space in the layout, unlike GONE.
                findViewById<TextView>(R.id.textView9).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.textView13).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.valid_back).visibility = View.INVISIBLE
                (findViewById<ImageView>(R.id.qr_code_back)).setImageResource(R.drawable.avail)
            }


            } else {
            Toast.makeText(
                this, "Your card is not generated yet! " +
                        "Login first or Concern with IT department", Toast.LENGTH_LONG
            ).show()
        }

        val geo_module_visibility = sharedPref.getString("GEO_MODULE_SHOULD_VISIBLE",null)

        // Geo and scan switches are tri-state: "0" hides, "1" shows, and a missing key or any
        // other value leaves whatever visibility the views already have.
        if (geo_module_visibility != null) {
            if (geo_module_visibility == "0") {
                findViewById<FancyButton>(R.id.btn_tree).visibility = View.GONE
                findViewById<TextView>(R.id.textView_pdf_web).visibility = View.GONE
            } else if (geo_module_visibility == "1") {
                findViewById<FancyButton>(R.id.btn_tree).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textView_pdf_web).visibility = View.VISIBLE
            }
        }

        val scan_module_visibility = sharedPref.getString("SCAN_MODULE_SHOULD_VISIBLE",null)

        if (scan_module_visibility != null) {
            if (scan_module_visibility == "0") {
                findViewById<FancyButton>(R.id.btn_scan_qr_web).visibility = View.GONE
                findViewById<TextView>(R.id.scan_label).visibility = View.GONE
            } else if (scan_module_visibility == "1") {
                findViewById<FancyButton>(R.id.btn_scan_qr_web).visibility = View.VISIBLE
                findViewById<TextView>(R.id.scan_label).visibility = View.VISIBLE
            }
        }

    findViewById<FancyButton>(R.id.btn_sync11_web).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.i("THE FIRST_TIME_GUARDIAN", " => " + sharedPref.getBoolean("FIRST_TIME_GUARDIAN",false))
                // FIRST_TIME_GUARDIAN being false or missing sends the user to the intro slides;
                // once it is true, the guardian screen opens directly. Nothing in this activity
                // sets the flag.
                if(!sharedPref.getBoolean("FIRST_TIME_GUARDIAN",false)) {
                    startActivity<GuardianSlides>()
                } else {
                    startActivity<Guardian>()
                }
            }
        })

        findViewById<FancyButton>(R.id.btn_device11_web).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity<About>()
            }
        })

        // The refresh button toggles the panel first, then regenerates only when a user is logged
        // in. isRefreshing stays false on this path, so regenerateCard shows its progress dialog.
        findViewById<FancyButton>(R.id.btn_instagram11_web).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                animate()
                if (sharedPref.getString("MAIN_USERNAME", "") != "") {
                   regenerateCard()
                } else {
                    toast("Please login first....")
                }

            }
        })

        findViewById<FancyButton>(R.id.btn_tree).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity<GeoActivity>()
                animate()
            }
        })

        // A scanned book code comes back through onActivityResult to connectWithLibrary.
        findViewById<FancyButton>(R.id.btn_scan_qr_web).setOnClickListener(object : View.OnClickListener {
            // Scanner replaces the library's default capture screen for this scan.
            override fun onClick(v: View?) {
                animate()
                IntentIntegrator(this@MainCard).setCaptureActivity(Scanner::class.java).initiateScan()
            }
        })
    }



    /**
     * Posts the username to the card API. On success it stores the profile and transport fields,
     * then runs CardImageTask to rebuild the barcode and QR images. On failure it stops both the spinner
     * and the progress dialog.
     */
    fun regenerateCard() {
// Dialog creation, request setup and queueing all sit in one try, so an exception anywhere here is
// only logged and no request is sent.
try {
    val loader = ACProgressFlower.Builder(this)
            .direction(ACProgressConstant.DIRECT_CLOCKWISE)
            .themeColor(Color.WHITE)
            .text(resources.getString(R.string.loading_string))
            .fadeColor(Color.DKGRAY).build();
    val sharedPref = getSharedPreferences("default", Context.MODE_PRIVATE)
    //Now generate QR BASED CARD
    val userName = sharedPref.getString("MAIN_USERNAME", "")!!
    val  CARD_URL = "https://portal.example/api/card_api.php"

    val map = HashMap<String, String>()
    // Upper-cased and stripped of leading and trailing characters at or below the space character,
    // so " ab12 " is sent as "AB12".
    map.put("username", userName.toUpperCase().trim { it <= ' ' })
    map.put("updte", "1")

    Log.e("CARD URL", userName + " " + CARD_URL)
    // Request the card data from the provided URL.

    val cardRequest = GsonRequest<CardObject>(Request.Method.POST, CARD_URL, CardObject::class.java,
            map, null,
        Response.Listener<CardObject> { response ->

            val editor : SharedPreferences.Editor = sharedPref.edit()
            editor.putString("USERNAMECOMPLETE", response.firstName + " " + response.middleName + " " + response.lastName)
            editor.putString("VALIDITY", response.validity)
            editor.putString("PHOTODATA", response.photoData)

            // When transportData is absent, each of these four calls becomes putString(key, null),
            // which removes the key. initialize() then finds the values empty and hides the back
            // face.
            editor.putString("TRAN_DESIG", response.transportData?.designation)
            editor.putString("TRAN_MOB", response.transportData?.mobile)
            editor.putString("TRAN_DEST", response.transportData?.destination)
            editor.putString("TRAN_VAL", response.transportData?.transportValidity)
            // apply() updates the in-memory preferences at once, so the initialize() that runs
            // after CardImageTask finishes already sees these values.
            editor.apply()

            // Positional arguments for CardImageTask: [0] this activity, [1] the text to encode, [2] the
            // dialog to dismiss, [3] true to regenerate the barcode too, [4] the pull view to
            // stop.
            CardImageTask().execute(*arrayOf(this,  userName.toUpperCase(), loader,true,findViewById<PullToRefreshView>(R.id.card_main_refresh)))

        }, Response.ErrorListener { error ->
        findViewById<PullToRefreshView>(R.id.card_main_refresh).setRefreshing(false)

        loader.dismiss()
        error.printStackTrace()
        toast("Error in creating card...")
    })
    // The dialog is shown only for button refreshes. The flag is cleared here so the next button
    // refresh shows the dialog again. The dialog is shown before the request is queued, and both
    // the error listener and CardImageTask dismiss it.
    if(!isRefreshing) {
        loader.show()
    } else {
        isRefreshing = false
    }


    // Add the request to the RequestQueue.
    VolleySingleton.getInstance(this).addToRequestQueue(cardRequest)
} catch (e: Exception) {
    Log.e("Exception card", "Occured")
   e.printStackTrace()
}
    }

    companion object {
/**
 * Declared inside the companion object, so it is a nested class with no hidden reference to the
 * activity. It gets the activity only through params[0], and onPostExecute casts that to MainCard,
 * so it must be started from MainCard.
 */
class CardImageTask :  AsyncTask<Any, Void, Array<Any>?>() {

    /**
     * Runs on a worker thread. It encodes the text into images through Util, stores them as
     * strings together with CARD_GENERATED and today's DATE_GENERATED, and returns the same params
     * for onPostExecute. An exception is only logged, and the params are still returned, so
     * onPostExecute runs either way.
     */
    override fun doInBackground(vararg params: Any):Array<Any>? {
        try {

            val sharedPref = (params[0] as Context).getSharedPreferences("default", Context.MODE_PRIVATE)
            val DATE_FORMAT = "MM/dd/yyyy"
            val DATE_FORMAT_SEC = "yyyy-MM-dd"
            val sdf = SimpleDateFormat(DATE_FORMAT,Locale.getDefault())
            val db_sdf = SimpleDateFormat(DATE_FORMAT_SEC,Locale.getDefault())



                var editor: SharedPreferences.Editor = sharedPref.edit()

                if (params[3] as Boolean) { /* The bar code is regenerated only when the card is regenerated */
                    editor.putString("BAR_CODE", Util.TextToImageEncodeBar(params[1] as String, params[0] as Context))
                } /*Else not refresh barcode*/
                // The text is upper-cased again here, so onResume's unconverted username yields
                // the same QR content as regenerateCard's upper-cased one.
                editor.putString("QR_CODE", Util.TextToImageEncodeQr((params[1] as String).toUpperCase(), params[0] as Context))
                editor.putBoolean("CARD_GENERATED", true)
                // Stored in MM/dd/yyyy form; diff() reads this value back on resume to decide
                // whether the QR needs rebuilding.
                editor.putString("DATE_GENERATED", sdf.format(System.currentTimeMillis()))
                editor.apply()
                (params[2] as ACProgressFlower).dismiss()
                (params[0] as Context).runOnUiThread {
                    (params[4] as PullToRefreshView).setRefreshing(false)
                }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return arrayOf(*params)
    }

     /**
      * Runs on the UI thread after doInBackground. It dismisses the same dialog again, redraws the
      * card through initialize(), and shows the success toast.
      */
     override fun onPostExecute(params: Array<Any>?) {
         (params as Array<Any>)[2].let { (it as ACProgressFlower).dismiss() }
        (params)[0].let { (it as MainCard).initialize() }
         (params)[0].let { (it as Context).toast("Card refreshed successfully") }
     }

    }
    }

    /**
     * Reports whether the stored generation day differs from today, in either direction.
     * DATE_GENERATED is parsed with the Date(String) constructor, which gives local midnight.
     * Today is formatted and parsed back through the same MM/dd/yyyy pattern to drop the time of
     * day, so a card made earlier today compares equal and returns false. A missing or unparseable
     * value throws, is caught, and also yields false, so no rebuild happens.
     */
    private fun diff() : Boolean {
        val sharedPref = getSharedPreferences("default", Context.MODE_PRIVATE)
        val DATE_FORMAT = "MM/dd/yyyy"
        val df = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
        try {
            val oldDate = Date(sharedPref.getString("DATE_GENERATED",""))
            val currentDate = df.parse(df.format(System.currentTimeMillis()))


            Log.e("Date are => ", oldDate.toString() + " and " + currentDate.toString())

            if(oldDate.before(currentDate)) {
                Log.e("previoue", "ye")
            return true
            } else if(oldDate.after(currentDate)) {
                Log.e("previoue", "ye")
                return true
            } else {
              return false
            }


        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    override fun onResume() {
        super.onResume()

            // Checked on every resume, including the first one after onCreate. When the day has
            // changed, only the QR is rebuilt (params[3] is false) and the stored barcode is kept.
            // The dialog is shown here regardless of isRefreshing.
            if (diff()) {
                val loader = ACProgressFlower.Builder(this)
                        .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                        .themeColor(Color.WHITE)
                        .text(resources.getString(R.string.loading_string))
                        .fadeColor(Color.DKGRAY).build();
                val sharedPref = getSharedPreferences("default", Context.MODE_PRIVATE)
                val userName = sharedPref.getString("MAIN_USERNAME", "")

            loader.show()
            CardImageTask().execute(*arrayOf(this,  userName, loader, false,findViewById<PullToRefreshView>(R.id.card_main_refresh)))


        }
    }

    /**
     * Slides the navigation bar and the panel together over 280 ms, either up by the panel's
     * current height minus 10 px or back to 0. For example, a 300 px panel moves both to
     * translationY -290.
     */
    private fun animate() {
        //isPanelDown is true while the panel is in its initial position
        if (isPanelDown) {
            isPanelDown = false
            Log.e("DIN Dhal Jaye => ", findViewById<RelativeLayout>(R.id.hello11_web).getHeight().toString())
            findViewById<RelativeLayout>(R.id.hello11_web).setBackgroundColor(resources.getColor(R.color.White))
            findViewById<BottomNavigationView>(R.id.custom_nav_web).animate().translationY(-findViewById<RelativeLayout>(R.id.hello11_web).getHeight().toFloat() + 10).setDuration(280);
            findViewById<RelativeLayout>(R.id.hello11_web).animate().translationY(- findViewById<RelativeLayout>(R.id.hello11_web).getHeight().toFloat() + 10).setDuration(280);


        } else {
            isPanelDown = true

            findViewById<BottomNavigationView>(R.id.custom_nav_web).animate().translationY(0f).setDuration(280);
            findViewById<RelativeLayout>(R.id.hello11_web).animate().translationY(0f).setDuration(280)
            // The colour change waits the same 280 ms as the slide, so the panel turns back to
            // colorPrimary once it has settled rather than mid-slide. On the way up, White is set
            // at once.
            Handler().postDelayed({
                findViewById<RelativeLayout>(R.id.hello11_web).setBackgroundColor(resources.getColor(R.color.colorPrimary))
            }, 280)

        }
    }

    /**
     * parseActivityResult returns null for results that are not from the scanner, and those go to
     * the default handling. A cancelled scan gives a result with null contents and is dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            //if barcode do have some value
            if (result.getContents() != null) {
                //getting the scanned code value from the intent data
                Log.e("Content => ", result.contents)
                //Sending it to the server side
                connectWithLibrary(result.contents)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Requires USERNAME, a different key from the MAIN_USERNAME checked elsewhere in this
     * activity; without it, only a toast is shown. Otherwise it shows a dialog and runs
     * ShooliniTaskManager with the task name "issue", passing the scanned text and then the
     * username.
     */
    private fun connectWithLibrary(option: String) {

        //We need to verify is user already logged in or not
        val sharedPref = getSharedPreferences("default", Context.MODE_PRIVATE)
        val globalName: String? = sharedPref.getString("USERNAME", null)

        if (globalName != null) {
            val acProgressFlower = ACProgressFlower.Builder(this)
                    .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                    .themeColor(Color.WHITE)
                    .text(resources.getString(R.string.loading_string))
                    .fadeColor(Color.DKGRAY).build();
            acProgressFlower.show()
            // The callback parses the response string into WebViewActivity.Library with Gson. It
            // dismisses the dialog on both the normal path and the exception path.
            ShooliniTaskManager<String>("issue", object : AsyncGeneric {
                override fun <String> onTaskCompleted(response: String) {
                    try {
                        acProgressFlower.dismiss()
                        if (response != null) {
                            val gson = Gson()
                            val bookData = gson.fromJson(response.toString(), WebViewActivity.Library::class.java)

                            //Showing the scanner fragment to the user in BottomSheet
                            val simpleQrFragment: ScannerFragment = ScannerFragment()
                            run {
                                // This condition holds whether error is true or false, so the
                                // fragment opens for both outcomes.
                                if (!bookData.error || bookData.error) {
                                    simpleQrFragment.setArguments(libraryArguments(bookData, false))
                                    simpleQrFragment.show(supportFragmentManager, simpleQrFragment.tag)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        acProgressFlower.dismiss()
                        e.printStackTrace()
                    }

                }
            }).execute(*arrayOf(option, globalName))
        } else {
            toast("Please login first")
        }

    }

    /**
     * Only the Library object goes into the bundle, under the "LIBRARY" key, which ScannerFragment
     * receives through setArguments.
     */
    private fun libraryArguments(libraryResponse: WebViewActivity.Library, bookState: Boolean): Bundle {
        val bundle = Bundle()

        bundle.putSerializable("LIBRARY", libraryResponse)

        return bundle
    }

    override fun onDoubleTap() {

    }

    override fun onSwipe(direction: Int) {


    }



}
