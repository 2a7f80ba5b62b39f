/*
 * Shows or hides a no-connection overlay in the activity that receives a broadcast carrying a
 * "networkInfo" extra. onReceive passes the intent to exploreMore. That method finds the overlay
 * views through the context and then acts on the network state. On reconnect it also refreshes
 * TrackMap routes or runs WebViewActivity's update check, depending on which activity the context
 * is.
 */
package com.symeNix.sunny.shoolini.Services

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog

import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.TrackMap
import com.symeNix.sunny.shoolini.Utils.RoundedCornerLayout
import com.symeNix.sunny.shoolini.WebViewActivity

class ConnectivityChangeReceiver : BroadcastReceiver() {
    private val TAG = javaClass.simpleName
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.v(TAG, "Yes")
        exploreMore(context,intent)

    }

    /**
     * Every extra key is logged, but only the "networkInfo" extra changes the UI; an intent
     * without extras does nothing.
     */
    private fun exploreMore(context:Context?, intent: Intent?) {
        Log.v(TAG, "Action ${intent?.action}")
        Log.v(TAG, "Component ${intent?.component}")
        val extras = intent?.extras
        if (extras!=null) {
            for (key in extras.keySet()) {
                Log.v(TAG, "Key $key")
                if ("networkInfo" == key) {
                    val blinkAnimation:Animation= AnimationUtils.loadAnimation(context, R.anim.lets_blink)
                    // The context must be an Activity whose layout contains no_wifi, dim_layout
                    // and wifi_background; the cast fails for any other context, including null.
                    val noWifi=(context as Activity).findViewById<ImageView>(R.id.no_wifi)
                    val dimLayout=context.findViewById<FrameLayout>(R.id.dim_layout)
                    val wifiBackground=context.findViewById<RoundedCornerLayout>(R.id.wifi_background)
                    val info: NetworkInfo =extras.get(key) as NetworkInfo
                    Log.v(TAG,info.toString())
                    // Only DISCONNECTED and CONNECTED are handled, so intermediate states such as
                    // CONNECTING leave the overlay as it is.
                    if (info.state === NetworkInfo.State.DISCONNECTED) {
                        Log.v(TAG,info.state.toString())
                        context.runOnUiThread{
                            noWifi.setBackgroundResource(R.drawable.wifi_off)
                            noWifi.setVisibility(View.VISIBLE)
                            dimLayout.visibility=View.VISIBLE
                            wifiBackground.visibility=View.VISIBLE
                            noWifi.startAnimation(blinkAnimation)
                        }
                    } else if (info.state == NetworkInfo.State.CONNECTED) {
                        Log.v(TAG,info.state.toString())
                        // Stops the blink started in the disconnected branch before hiding the
                        // icon.
                        noWifi.clearAnimation()
                        noWifi.visibility=View.GONE
                        dimLayout.visibility=View.GONE
                        wifiBackground.visibility=View.GONE
                        if (context is TrackMap){
                            // reload the routes if none has been picked yet
                            context.runOnUiThread {
                                val routes=context.findViewById<Spinner>(R.id.locationRoute)
                               // Any exception while reading the spinner's selection is caught and
                               // logged, so the rest of the connectivity handling is unaffected.
                               try {
                                   // Routes are reloaded only while the spinner still shows the
                                   // placeholder or an empty item; a route the user has already
                                   // picked is kept.
                                   if (routes.selectedItem.toString()=="Select route" || routes.selectedItem.toString()=="") {
                                       context.init()
                                   }
                               }catch (e:Exception){
                                   e.printStackTrace()
                                   Log.e("Change connectivity","Spinner error")
                               }

                            }

                        }
                        else if(context is WebViewActivity){
                            context.checkForAppUpdate(false)
                        }
                    }
                }
            }
        }
    }

    /**
     * With a null context the builder is null and every ?. call is skipped, so no dialog appears;
     * otherwise the message starts with the state name, e.g. "DISCONNECTED Some App feature won't
     * work".
     */
    private fun setupDialog(context:Context?,state: NetworkInfo.State) {
        val alertDialogBuilder = if (context != null) AlertDialog.Builder(context) else null
        alertDialogBuilder?.setTitle("Campus")
        alertDialogBuilder?.setMessage("$state Some App feature won't work")
        alertDialogBuilder?.setIcon(context?.resources?.getDrawable(R.drawable.web))
        alertDialogBuilder?.setPositiveButton("Ok") { dialogInterface, _ -> dialogInterface.dismiss() }
        alertDialogBuilder?.show()
    }
}
