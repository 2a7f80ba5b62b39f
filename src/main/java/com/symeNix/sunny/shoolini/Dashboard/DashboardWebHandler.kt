/*
 * Shows a web page in a WebView, opening the "executeUrl" intent extra or a fixed default, with a
 * bottom bar to go home or to notifications. The WebView client shows a spinner while each page
 * loads and swaps in a bundled error page when a load fails. When a page asks for a file, the
 * page's callback is kept in valueCallback until onActivityResult returns the chosen URI.
 * Downloads go to any app that can view the link, and Back steps through the web history before
 * leaving.
 */
package com.symeNix.sunny.shoolini.Dashboard

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.kaopiz.kprogresshud.KProgressHUD
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.ShooliniNotification.ShooliniNotification

import kotlinx.android.synthetic.main.activity_dashboard_web_handler.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class DashboardWebHandler : AppCompatActivity() {

    /*
    variables
     */
    private var valueCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Default page, replaced in onCreate when the intent carries an "executeUrl" string.
     */
    private var url = "https://campus.example"
    private val TAG = this::class.java.simpleName
    /**
     * Tags the file-picker request so onActivityResult can tell its result apart from others.
     */
    private var PICKFILE_REQUEST_CODE = 101


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard_web_handler)
        intent.getStringExtra("executeUrl")?.let {
            url = it
        }

        /*
        Setup custom nav bar
         */
        custom_nav.menu.removeItem(R.id.action_settings)
        // Items 0 and 1 are relabelled here, and the listener below matches these exact title
        // strings, so the two places must change together.
        custom_nav.menu.getItem(0).icon = resources.getDrawable(R.drawable.ic_home_white_24dp)
        custom_nav.menu.getItem(0).title = "Home"
        custom_nav.menu.getItem(1).icon = resources.getDrawable(R.drawable.ic_notifications_white_24dp)
        custom_nav.menu.getItem(1).title = "Notifications"

        // Set before the first load so the page's scripts run from the start.
        dashboard_web_view.settings.javaScriptEnabled = true
        dashboard_web_view.loadUrl(url)
        dashboard_web_view.webViewClient = object : WebViewClient() {
            // One spinner is built per client and reused: shown on every page start, dismissed on
            // finish or error, and not cancellable by the user.
            val hud = KProgressHUD.create(this@DashboardWebHandler)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(resources.getString(R.string.loading_string))
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                try {
                    hud.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // Loading the error page starts a new navigation, so onPageStarted shows the
                // spinner again and onPageFinished dismisses it.
                dashboard_web_view.loadUrl("file:///android_asset/dashboard_error.html")
                try {
                    hud.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.d(TAG, url ?: "")
                try {
                    hud.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        dashboard_web_view.webChromeClient = object: WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?
            ): Boolean {
                // Kept so onActivityResult can answer the page; returning true tells WebView the
                // chooser is handled here.
                valueCallback = filePathCallback
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "*/*"
                startActivityForResult(intent, PICKFILE_REQUEST_CODE)
                return true
            }
        }
        dashboard_web_view.setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(
                url: String?,
                userAgent: String?,
                contentDisposition: String?,
                mimetype: String?,
                contentLength: Long
            ) {
                try {
                    // Hands the link to whichever app handles ACTION_VIEW; if none exists,
                    // startActivity throws and the toast is shown.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                }catch (e: Exception) {
                    toast("No App found to open this kind of file.")
                    e.printStackTrace()
                }
            }
        })


        custom_nav.setOnNavigationItemSelectedListener(object: BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Home finishes this activity to return to the previous screen, while
                // Notifications opens ShooliniNotification on top.
                if (item.title == "Home") {
                    finish()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
                }else if (item.title == "Notifications") {
                    startActivity<ShooliniNotification>()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
                }
                return true
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PICKFILE_REQUEST_CODE) {
            try {
                // With no pending page request, this returns without calling super.
                if (valueCallback == null) {
                    return
                }
                // Stays null when the picker returns no data, as on a cancelled pick, and null
                // tells WebView that no file was chosen.
                var result: Array<Uri>? = null
                data?.dataString?.let {
                    result = arrayOf(Uri.parse(it))
                }
                valueCallback?.onReceiveValue(result)
                // Cleared after one reply so a later picker result cannot answer the same request
                // twice.
                valueCallback = null
            }catch (e: Exception) {
                e.printStackTrace()
                toast("Unable to select image from here..")
                super.onActivityResult(requestCode, resultCode, data)
            }

        }else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        // The same slide animation as the bottom bar is applied when the activity pauses or is
        // destroyed.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        super.onDestroy()
    }

    override fun onPause() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        super.onPause()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back walks the WebView history first, and only on the first page falls through to the
        // default, which closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && dashboard_web_view.canGoBack()) {
            dashboard_web_view.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
