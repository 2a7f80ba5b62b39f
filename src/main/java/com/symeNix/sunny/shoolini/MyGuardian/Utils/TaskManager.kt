/*
 * Sends requests for trip and user actions to a web server in the background and hands the raw
 * response text to a callback. The caller picks an operation by the query string and passes that
 * operation's fields as the execute() arguments. doInBackground then dispatches to a matching
 * builder method. Each builder maps the positional arguments to named form fields and adds the
 * constructor token as csrf_token, except in the sign-up and push-token requests. makeRequest
 * turns the map into a URL-encoded body, and executeRequest posts it to a page under the
 * configured server address. The result, or null on failure, reaches onPostExecute and then the
 * callback.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Utils

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import com.symeNix.sunny.shoolini.R

import org.json.JSONObject

class TaskManager(val token: String, var query: String, val callback: AsyncCallback?) : AsyncTask<String, Void, String>() {
    // The server's address is the guardian_server setting (res/values/settings.xml); this class has no Context of its own
    private val server = (Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context).getString(R.string.guardian_server)


    /**
     * Replaces the operation name. It only has effect if called before execute(), because
     * doInBackground reads query once at its start.
     */
    fun setQuery1(qur: String) {
        query = qur
    }

    /**
     * Runs off the main thread. Any exception from a builder, such as too few arguments for the
     * chosen operation, is caught here and turned into null. A query matching no branch falls
     * through and yields an empty string instead, so callers can tell the two apart.
     */
    override fun doInBackground(vararg strings: String): String? {
        val operation = this.query
        Log.e("The String Hash Code", strings.size.toString())
        var response: String? = ""
        try {
            when (operation) {
                "signUp" -> return executeSignUp(*strings)
                "token" -> return executeToken(*strings)
                "watchers" -> return executeWatchers(*strings)
                "insert" -> return executeInsert(*strings)
                "update" -> return executeUpdate(*strings)
                "accepted" -> return executeAccepted(*strings)
                "rejected" -> return executeRejected(*strings)
                "retrieve" -> return executeRetrieve(*strings)
                "start" -> return executeStart(*strings)
                "end" -> return executeEnd(*strings)
                "sessionData" -> return executeSessionData(*strings)
                "history" -> return executeHistory(*strings)
                "image" -> return executeImage(*strings)
                "connect" -> return executeConnect(*strings)
                "nervous" -> return executeNervous(*strings)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        return response
    }

    private fun executeImage(vararg strings: String): String? {
        var responseBody: String? = null
        val map = HashMap<String, String>()
        map["id"] = strings[0]
        map["executeImage"] = "true"
        map["csrf_token"] = token
        val params = makeRequest(map)
        responseBody = executeRequest(params, "users.php")
        return responseBody
    }

    private fun executeSessionData(vararg strings: String): String? {
        var responseBody: String? = null
        val map = HashMap<String, String>()
        map["user_id"] = strings[0]
        map["sessionData"] = "true"
        map["csrf_token"] = token
        val params = makeRequest(map)
        responseBody = executeRequest(params, "users.php")
        return responseBody
    }

    private fun executeUpdate(vararg strings: String): String? {
        //strings[0] ->Trip id
        var responseBody: String? = null
        val map = HashMap<String, String>()
        map["trip_id"] = strings[0]
        map["executeUpdate"] = "true"
        map["csrf_token"] = token
        val params = makeRequest(map)
        responseBody = executeRequest(params, "trips.php")
        return responseBody
    }

    private fun executeHistory(vararg strings: String): String? {
        var responseBody: String? = null
        val map = HashMap<String, String>()
        map["trip_id"] = strings[0]
        map["executeHistory"] = "true"
        map["csrf_token"] = token
        val params = makeRequest(map)
        responseBody = executeRequest(params, "trips.php")
        return responseBody
    }

    /**
     * Needs at least seven arguments, in the order trip id, latitude, longitude, phone, user id,
     * username and status. Fewer arguments cause an index error that doInBackground turns into
     * null.
     */
    private fun executeInsert(vararg strings: String): String? {
        var responseBody: String? = null
        val map = HashMap<String, String>()
        map["trip_id"] = strings[0]
        map["latitude"] = strings[1]
        map["longitude"] = strings[2]
        map["phone"] = strings[3]
        map["user_id"] = strings[4]
        map["username"] = strings[5]
        map["status"] = strings[6]
        map["coordinate_update"] = "true"
        map["csrf_token"] = token
        val params = makeRequest(map)
        responseBody = executeRequest(params, "trips.php")
        return responseBody
    }

    private fun executeNervous(vararg strings: String): String? {
        //strings[0] -> type; strings[1]Latitude; strings[2] -> Longitude; strings[3] -> tripId
        val responseBody: String? = null
        // A trip id of exactly "0" sends nothing and returns null, so the callback gets the same
        // null it would get for a failed request.
        if (strings[3] != "0") {
            val map = HashMap<String, String>()
            map["type"] = strings[0]
            // Latitude and longitude are joined with "&" before encoding, so the ampersand is
            // escaped and both stay in one field: "30.9" and "77.1" go out as
            // location=30.9%2677.1.
            map["location"] = strings[1] + "&" + strings[2]
            map["trip_id"] = strings[3]
            map["csrf_token"] = token
            val params = makeRequest(map)
            return executeRequest(params, "trip_nervous_areas.php")
        }
        return responseBody
    }

    private fun executeConnect(vararg strings: String): String? {
        var responseBody: String? = null
        val map = HashMap<String, String>()
        map["trip_id"] = strings[0]
        map["status"] = strings[1]
        map["user_id"] = strings[2]
        map["executeConnect"] = "true"
        map["csrf_token"] = token
        val params = makeRequest(map)
        responseBody = executeRequest(params, "trips.php")
        return responseBody
    }


    /**
     * Argument order is guardian id then trip id, the reverse of the order the fields are written
     * below. Swapping them at the call site would put each id in the wrong field.
     */
    private fun executeAccepted(vararg strings: String): String? {
        //strings[0] ->Guardian id; strings[1] ->Trip Id
        var responseBody: String? = null
        val map = HashMap<String, String>()
        map["trip_id"] = strings[1]
        map["guardian_id"] = strings[0]
        map["executeAccepted"] = "true"
        map["csrf_token"] = token
        val params = makeRequest(map)
        responseBody = executeRequest(params, "trips.php")
        return responseBody
    }

    private fun executeRejected(vararg strings: String): String? {
        //strings[0] ->Guardian id; strings[1] ->Trip Id
        var responseBody: String? = null
        val map = HashMap<String, String>()
        map["trip_id"] = strings[1]
        map["guardian_id"] = strings[0]
        map["executeRejected"] = "true"
        map["csrf_token"] = token
        val params = makeRequest(map)
        responseBody = executeRequest(params, "trips.php")
        return responseBody
    }

    /**
     * Unlike the other users.php requests that carry a flag field, this one sends only guardian_id
     * and the token.
     */
    private fun executeRetrieve(vararg strings: String): String? {
        //Id is stored in [0] => strings[0]
        var responseBody: String? = null
        val map = HashMap<String, String>()
        map["guardian_id"] = strings[0]
        map["csrf_token"] = token
        val params = makeRequest(map)
        responseBody = executeRequest(params, "users.php")
        return responseBody
    }

    /**
     * Takes eight positional fields and sends them without csrf_token. tripInfo[5] goes out as
     * fcm_token.
     */
    private fun executeSignUp(vararg tripInfo: String): String? {
        // Retrieving fields from the array
        // 0-> photo, 1-> name, 2->Mobile, 3-> e-mail, 4-> Address, 5-> Token, 6->Gender, 7-> Type
        var responseBody: String? = null
        val map = HashMap<String, String>()
        map["photo"] = tripInfo[0]
        map["username"] = tripInfo[1]
        map["mobile"] = tripInfo[2]
        map["email"] = tripInfo[3]
        map["address"] = tripInfo[4]
        map["fcm_token"] = tripInfo[5]
        map["gender"] = tripInfo[6]
        map["type"] = tripInfo[7]
        val params = makeRequest(map)
        responseBody = executeRequest(params, "users.php")
        return responseBody
    }

    /**
     * values[0] goes out as push_token and values[1] as user_id, with device_info fixed to
     * android. No csrf_token is added.
     */
    private fun executeToken(vararg values: String): String? {
        //value[0] -> fcm token ;value [1] => user_id
        var response: String? = null
        val params: String
        val map = HashMap<String, String>()
        Log.e("The trip id is =>", "android nd ${values[1]}")
        map["device_info"] = "android"
        map["push_token"] = values[0]
        map["user_id"] = values[1]
        params = makeRequest(map)
        response = executeRequest(params, "users.php")
        return response
    }

    private fun executeEnd(vararg values: String): String? {
        //value[0] -> trip_id in String and values[1] -> forced
        var response: String? = null
        val map = HashMap<String, String>()
        Log.e("The trip end is =>", "${values[0]} and ${values[1]}")
        map["end_trip_id"] = values[0]
        map["executeEnd"] = "true"
        // parseBoolean is true only for "true" in any letter case. So "TRUE" sends force=true,
        // while "yes", "1" or an empty string send force=false.
        if (java.lang.Boolean.parseBoolean(values[1])) {
            map["force"] = "true"
        } else {
            map["force"] = "false"
        }
        map["csrf_token"] = token
        val params = makeRequest(map)
        response = executeRequest(params, "trips.php")
        return response
    }

    /**
     * Runs on the main thread after doInBackground and passes its result on unchanged. With a null
     * callback the result is dropped.
     */
    override fun onPostExecute(result: String?) {
        callback?.onTaskCompleted(result)
    }

    private fun executeWatchers(vararg values: String): String? {
        //[0] -> Trip Id
        var response: String? = null
        val params: String
        val map = HashMap<String, String>()
        Log.e("The trip id is =>", values[0])
        map["trip_id"] = values[0]
        map["executeWatchers"] = "true"
        map["csrf_token"] = token
        params = makeRequest(map)
        response = executeRequest(params, "trips.php")
        return response
    }

    private fun executeStart(vararg tripInfo: String): String? {
        //.0 -> Source Latitude .1 -> Source Longitude .2 ->Destination Latitude
        //.3 -> Destination Longitude .4 -> Travel time .5 -> Estimated arrival time in string
        //.6 -> Time distance text .7 -> Travel Mode .8 -> user_id .9 -> User name
        //.Rest -> Selected Contacts

        var responseBody: String? = null
        val map = HashMap<String, String>()
        val json = JSONObject()
        map["user_id"] = tripInfo[8]
        var i = 0
        map["latitude_start"] = tripInfo[0]
        map["longitude_start"] = tripInfo[1]
        map["latitude_end"] = tripInfo[2]
        map["longitude_end"] = tripInfo[3]
        map["travel_time"] = tripInfo[4]
        map["arrival_text"] = tripInfo[5]
        map["time_distance_text"] = tripInfo[6]
        map["travel_mode"] = tripInfo[7]
        map["username"] = tripInfo[9]
        // Each new trip is sent with status 0 whatever the arguments are.
        map["status"] = "0"
        map["csrf_token"] = token
        // Every argument from index 10 on becomes a numbered JSON entry. With 12 arguments the
        // contacts field holds contacts0 and contacts1; with exactly 10 it is {}. The JSON text is
        // then URL-encoded like any other value.
        for (j in 10 until tripInfo.size) {
            json.put("contacts$i", tripInfo[j])
            i++
        }
        map["contacts"] = json.toString()
        val params = makeRequest(map)
        responseBody = executeRequest(params, "trips.php")
        return responseBody
    }

    private fun executeRequest(params: String, url: String): String? {
        var responseBody: String? = null
        try {
            // A new client is built for every request, with 10 s to connect, 20 s to write and 30
            // s to read. retryOnConnectionFailure lets OkHttp retry some connection failures
            // itself.
            val okClient = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).retryOnConnectionFailure(true).build()
            val request = Request.Builder().post(
                    RequestBody.create(
                            MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), params))
                    .url(server + url).build()
            // execute() blocks the background thread until the response arrives. The body is read
            // whatever the HTTP status, so an error page's text is returned as a normal result.
            val response = okClient.newCall(request).execute()
            if (response.body() != null) {
                responseBody = response.body()!!.string().toString()
            } else {
                // A missing body is turned into an exception so that the catch below reports it
                // and returns null, like any network failure.
                throw NullPointerException()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        return responseBody
    }

    private fun makeRequest(values: HashMap<String, String>): String {
        val body = StringBuilder()
        var isFirst = true
        // HashMap gives no fixed key order, so fields may appear in any order in the body. For
        // example, trip_id="7 a" and executeUpdate="true" can come out as
        // trip_id=7+a&executeUpdate=true or the reverse. Keys are appended unencoded, which holds
        // because every key in this class is a plain literal.
        for (key in values.keys) {
            if (!isFirst) {
                body.append("&")
            }
            // URLEncoder uses form encoding: a space becomes "+" and "&" becomes "%26". So a value
            // such as "a b&c" is sent as a+b%26c and cannot split into extra fields.
            body.append(key).append("=").append(URLEncoder.encode(values[key], "utf-8"))
            isFirst = false
        }
        // Only the parameter names are logged, the values hold tokens
        Log.e("Params => ", values.keys.toString())
        return body.toString()
    }
}
