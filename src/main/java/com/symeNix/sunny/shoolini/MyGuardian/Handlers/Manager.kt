/*
 * Sends tokenised TaskManager requests for a trip and passes the parsed results to
 * BackgroundService. "insert" posts one trip point. "history" turns the stored trip steps into a
 * LatLng list for publishHistory. "update" is polled every second and sends each latest point to
 * updateGuardianRoute through handleUpdated. mTimer is the state shared by updateGuardianRoute and
 * stopGuardianUpdate, so stopping cancels only the timer created most recently.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Handlers

import android.util.Log

import com.google.android.gms.maps.model.LatLng
import com.symeNix.sunny.shoolini.MyGuardian.Utils.AsyncCallback
import com.symeNix.sunny.shoolini.MyGuardian.Utils.BackgroundService
import com.symeNix.sunny.shoolini.MyGuardian.Utils.TaskManager

import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

class Manager(val token: String, val backgroundService: BackgroundService) {

    private var mTimer: Timer? = null
    private var isWatching = false

    fun postUpdate(
            trip_id: String,
            latitude: String?,
            longitude: String?,
            phnNumber: String,
            user_id: String,
            username: String,
            status: String
    ) {
        try {
            // A successful result is ignored; only a null result is logged. The execute arguments
            // go to TaskManager in this fixed order.
            TaskManager(token, "insert", object : AsyncCallback {
                override fun onTaskCompleted(result: String?) {
                    result?.let {
                    } ?: Log.d("Error is post request", "Manager")
                }
            }).execute(trip_id, latitude, longitude, phnNumber, user_id, username, status)

        } catch (e: Exception) {
            Log.e("Error in manger post", "Request")
            e.printStackTrace()
        }
    }

    fun getRouteHistory(route_id: String) {
        Log.d("Querying the History", "Channel for data $route_id")
        TaskManager(token, "history", object : AsyncCallback {
            override fun onTaskCompleted(result: String?) {
                result?.let {
                    try {
                        val res = JSONObject(result)
                        val arr = res.getJSONArray("trip_steps")
                        val partialList = ArrayList<LatLng>()

                        // Steps are converted only when there are at least two. With zero or one
                        // step, partialList stays empty, and that empty list is still published.
                        if (arr.length() > 1) {

                            for (i in 0 until arr.length()) {
                                // Coordinates arrive as strings and are parsed to Double. A bad
                                // value throws, is caught below, and nothing is published.
                                val lati = arr.getJSONObject(i).getString("latitude").toDouble()
                                val longi = arr.getJSONObject(i).getString("longitude").toDouble()
                                partialList.add(LatLng(lati, longi))

                            }
                        }

                        backgroundService.publishHistory(partialList)

                    } catch (e: Exception) {
                        e.printStackTrace()

                    }

                }
            }
        }).execute(route_id)
    }


    fun updateGuardianRoute(trip_id: String) {
        mTimer = Timer()
        // Starts with no delay and repeats every 1000 ms on the Timer's own thread. Each tick
        // starts a new request whether or not the previous one has finished.
        mTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                Log.e("Starting for Guardian", "update the timer task ")
                TaskManager(token, "update", object : AsyncCallback {
                    override fun onTaskCompleted(result: String?) {
                        if (result != null) {

                            try {

                                val res = JSONObject(result)
                                val error = res.getBoolean("error")
                                // The latest point is passed on only when "error" is false and
                                // "trip_steps" is an object with "latitude" and "longitude"
                                // strings. Anything else throws and is caught.
                                if (!error) {
                                    handleUpdated(
                                            res.getJSONObject("trip_steps")
                                                    .getString("latitude").toDouble(),
                                            res.getJSONObject("trip_steps")
                                                    .getString("longitude").toDouble()
                                    )

                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    }
                }).execute(trip_id)

            }
        }, 0, 1000)   //Updated every 1 second
    }

    fun handleUpdated(latitude: Double, longitude: Double) {
        backgroundService.updateGuardianRoute(latitude, longitude)
    }

    fun stopGuardianUpdate() {
        mTimer?.let {
            // purge drops cancelled tasks from the queue, and cancel stops the timer for good.
            // That is why updateGuardianRoute always creates a new Timer.
            it.purge()
            it.cancel()
        }
    }

}
