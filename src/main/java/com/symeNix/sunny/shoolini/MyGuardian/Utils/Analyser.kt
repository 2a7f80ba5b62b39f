/*
 * Wraps an AsyncTask type inside an analyser built from the application object; the task takes map
 * coordinates and yields a string off the main thread.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Utils

import android.os.AsyncTask

import com.google.android.gms.maps.model.LatLng
import com.symeNix.sunny.shoolini.MyGuardian.Contacts.ContactActivity

import org.json.JSONObject

class Analyser(
    guardian: Guardian
) {
    /**
     * Being inner, each decoder keeps a reference to its enclosing Analyser.
     */
    inner class GeoDecoder(
        val context: ContactActivity,
        val jsonObject: JSONObject
    ) : AsyncTask<LatLng, Void, String>() {
        override fun doInBackground(vararg p0: LatLng): String {
            return "hello"
        }
    }
}
