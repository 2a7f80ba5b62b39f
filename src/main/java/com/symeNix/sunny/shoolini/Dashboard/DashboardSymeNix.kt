/*
 * The start screen. onCreate remembers CURRENT_PAGE_START, lays out a two-column grid and wires
 * the enquiry and portal buttons. loadEvents fills the grid from the "events" task as DbObject
 * tiles. The weather needs one location: a last known GPS fix from LocationService is used at
 * once, or else the screen waits for a "FOUND_LOCATION" broadcast. Either way stopLocation ends
 * listening before loadWeather runs. loadWeather then chains loadWeatherIcon for the picture.
 */
package com.symeNix.sunny.shoolini.Dashboard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager

import com.google.gson.Gson
import com.symeNix.sunny.shoolini.DataObject.DbObject
import com.symeNix.sunny.shoolini.DataObject.Weather
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.Utils.AsyncGeneric
import com.symeNix.sunny.shoolini.Utils.LocationService
import com.symeNix.sunny.shoolini.Utils.ShooliniTaskManager
import com.symeNix.sunny.shoolini.WebViewActivity

import kotlinx.android.synthetic.main.activity_dashboard_syme_nix.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 * The start's home: the front-page feed as course tiles, the weather where the device is, the
 * course enquiry form and the way into the portal (WebViewActivity).
 */
class DashboardSymeNix : AppCompatActivity() {
    /**
     * Held so stopLocation can hand it to LocationManager.removeUpdates as the listener.
     */
    private var locationService: LocationService? = null

    /**
     * Takes the first fix LocationService broadcasts when it had no last known one.
     */
    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Stopping first means only the first broadcast fix loads the weather.
            stopLocation()
            intent.getParcelableExtra<Location>("LOCATION_HERE")?.let { loadWeather(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard_syme_nix)
        // Dashboard2's user photo sends "1", so Sprite opens this screen on the next start.
        intent.getStringExtra("CURRENT_PAGE_START")?.let {
            getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("CURRENT_PAGE_START", it).apply()
        }
        // Two tiles per row.
        courses_list.layoutManager = GridLayoutManager(this, 2)
        enquiry_button.setOnClickListener { BottomSheetFragment().show(supportFragmentManager, "enquiry") }
        portal_button.setOnClickListener {
            startActivity<WebViewActivity>()
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
        loadEvents()
        locationService = LocationService(this)
        // The last known GPS fix is used right away. When there is none, the receiver is
        // registered to take the next broadcast fix.
        val last = locationService?.getLocation(LocationManager.GPS_PROVIDER)
        if (last != null) {
            stopLocation()
            loadWeather(last)
        } else {
            LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, IntentFilter("FOUND_LOCATION"))
        }
    }

    private fun loadEvents() {
        ShooliniTaskManager<String>("events", object : AsyncGeneric {
            override fun <T : Any?> onTaskCompleted(response: T?) {
                try {
                    // A null response turns into the text "null", which Gson parses to null.
                    // toList then throws into the catch, so the toast is shown.
                    val events = Gson().fromJson(response.toString(), Array<DbObject>::class.java)
                    courses_list.adapter = CoursesAdapter(this@DashboardSymeNix, events.toList())
                } catch (e: Exception) {
                    e.printStackTrace()
                    toast("Could not load the latest updates. Please try again later")
                }
            }
        }).execute()
    }

    /**
     * A reply without a place name (an error reply) or one that is not JSON leaves the weather out.
     */
    private fun loadWeather(location: Location) {
        // The "weather" task is given latitude, then longitude, as strings.
        ShooliniTaskManager<String>("weather", object : AsyncGeneric {
            override fun <T : Any?> onTaskCompleted(response: T?) {
                try {
                    val weather = Gson().fromJson(response.toString(), Weather::class.java)
                    if (weather?.name == null) return
                    weather_place.text = weather.name
                    weather_temp.text = "${weather.temp} °C"
                    weather_range.text = "Min ${weather.temp_min} °C / Max ${weather.temp_max} °C"
                    weather_desc.text = weather.desc
                    weather_holder.visibility = View.VISIBLE
                    // The icon is fetched only after the text fields are filled, using the reply's
                    // android_url.
                    weather.android_url?.let { loadWeatherIcon(it) }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }).execute(location.latitude.toString(), location.longitude.toString())
    }

    private fun loadWeatherIcon(url: String) {
        ShooliniTaskManager<Drawable>("social", object : AsyncGeneric {
            override fun <T : Any?> onTaskCompleted(response: T?) {
                (response as? Drawable)?.let { weather_icon.setImageDrawable(it) }
            }
        }).execute(url)
    }

    /**
     * The weather needs one fix: LocationService stops listening once it has one, or when the screen goes.
     */
    private fun stopLocation() {
        // Unregisters the broadcast receiver, then removes the location listener from
        // LocationManager.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver)
        locationService?.let { (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(it) }
    }

    override fun onDestroy() {
        stopLocation()
        super.onDestroy()
    }
}
