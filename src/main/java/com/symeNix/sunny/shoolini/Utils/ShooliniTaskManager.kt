/*
 * Runs one network call per AsyncTask off the main thread and picks the call by the query string
 * given at construction. doInBackground sends the call to a helper that puts its positional
 * varargs into a map, turns the map into a form body with makeRequest and sends it through
 * executeRequest, whose response text is cast to E. The image helper returns a Drawable instead,
 * and the exam-submit helper posts a JSON body itself. The result goes to callback on the main
 * thread in onPostExecute. Each call builds its own OkHttpClient, and an exception ends in a null
 * result, or in a fixed text inside executeRequest.
 */
package com.symeNix.sunny.shoolini.Utils

import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URL
import java.net.URLEncoder
import java.util.HashMap
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

import kotlin.text.Charsets

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * The casts to E are unchecked, so E must match what the chosen query yields: String for most
 * queries and Drawable for "social".
 */
class ShooliniTaskManager<E>(var query: String, val callback: AsyncGeneric?) : AsyncTask<String, Void, E>() {
    private fun executeGeo(vararg params: String): E? {
        val data = HashMap<String, String>()
        data.put("event_type", params[0])

        return executeRequest(
            makeRequest(data),
            "https://portal.campus.example/api/geo_guests_trees.php",
            "POST"
        ) as E?
    }

    /**
     * Needs at least nine params in exactly this order. With fewer, the index access throws,
     * doInBackground catches it and the result is null.
     */
    private fun executeGeoTag(vararg params: String): E? {
        val data = HashMap<String, String>()
        data.put("event_type", params[0])
        data.put("geo_tree_id", params[1])
        data.put("geo_guest_id", params[2])
        data.put("geo_tree_region_id", params[3])
        data.put("geo_guest_event_id", params[4])
        data.put("event_name", params[5])
        data.put("tree_photo", params[6])
        data.put("latitude", params[7])
        data.put("longitude", params[8])
        // This mode gzip-compresses the whole encoded form before sending it, since these fields
        // include the tree photo.
        return executeRequest(
            makeRequest(data),
            "https://portal.campus.example/api/geo_tag_tree.php",
            "POST_WITH_ZIP"
        ) as E?
    }

    private fun executeDashboard(vararg params: String): E? {
        val data = HashMap<String, String>()
        data.put("username", params[0])
        return executeRequest(makeRequest(data), "https://portal.campus.example/api/new_api.php", "POST") as E?
    }

    private fun executeWeather(vararg params: String): E? {
        val data = HashMap<String, String>()
        data.put("latitude", params[0])
        data.put("longitude", params[1])
        return executeRequest(makeRequest(data), "https://portal.campus.example/api/weather.php", "POST") as E?
    }

    /**
     * params[0] must already be a JSON string because it is sent unchanged. The 45-second timeouts
     * are longer than the 15/30 seconds used in executeRequest. Exceptions are not caught here, so
     * they end up in doInBackground's catch, which yields null.
     */
    private fun executeExamsSubmit(vararg params: String): E? {
        val client = OkHttpClient.Builder()
            .connectTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true).build()
        val response = client.newCall(
            Request.Builder()
                .post(
                    RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        params[0]
                    )
                )
                .url("https://erp.vendor.example/develop_erp/api/exam_submit_attendance.php")
                .build()
        ).execute()
        Log.e("JO JO JO JO", response.code().toString())
        // OkHttp does not throw on 4xx or 5xx codes, so an error page's body is returned just like
        // a successful one.
        return response.body()!!.string() as E?
    }

    private fun executeSocial(vararg params: String): E? {
        try {
            // For an http URL the content is an InputStream. Any other content type fails the
            // cast, is caught below, and gives null.
            val `is` = URL(params[0]).content as InputStream
            // use closes the stream after the Drawable has been decoded, even if decoding throws.
            return `is`.use { Drawable.createFromStream(it, "src") } as E?
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * The params are ignored: the empty map encodes to an empty string, and the GET branch never
     * reads it.
     */
    private fun executeEvents(vararg params: String): E? {
        return executeRequest(
            makeRequest(HashMap()),
            "https://portal.campus.example/mobile_app_fp.php",
            "GET"
        ) as E?
    }

    private fun executeIssues(vararg params: String): E? {
        val data = HashMap<String, String>()
        data.put("barcode", params[0])
        data.put("cardnumber", params[1])
        return executeRequest(
            makeRequest(data),
            "https://portal.campus.example/api/library_book_issue.php",
            "POST"
        ) as E?
    }

    private fun executeExams(vararg params: String): E? {
        val data = HashMap<String, String>()
        data.put("username", params[0])
        return executeRequest(
            makeRequest(data),
            "https://erp.vendor.example/develop_erp/api/students_exam_attendance.php",
            "POST"
        ) as E?
    }

    private fun executeFace(vararg params: String): E? {
        val data = HashMap<String, String>()
        // The image value is URL-encoded like every other field, so characters outside the safe
        // set grow in size as %XX escapes.
        data.put("image", params[0])
        data.put("username", params[1])
        data.put("user_id", params[2])
        return executeRequest(
            makeRequest(data),
            "https://vision.vendor.example/api/v1/campus_user",
            "POST"
        ) as E?
    }

    private fun executeCurrentVersion(vararg params: String): String? {
        val data = HashMap<String, String>()
        data.put("username", params[0])

        return executeRequest(
            makeRequest(data),
            "https://portal.campus.example/api/app_version1.php",
            "POST"
        )
    }

    // Sends the request with the given method; returns null for an unknown type
    private fun executeRequest(params: String?, url: String, type: String): String? {
        var responseText: String? = null
        try {
            // One client per call means no connection pool is shared between tasks.
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true).build()
            var response: Response? = null

            // GET uses only the URL; any encoded params are dropped.
            if (type == "GET") {
                response = client.newCall(Request.Builder().get().url(url).build()).execute()
                responseText = response!!.body()!!.string()
            } else if (type == "POST") {
                response = client.newCall(
                    Request.Builder()
                        .post(
                            RequestBody.create(
                                MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"),
                                params
                            )
                        )
                        .url(url)
                        .build()
                ).execute()
                Log.e("JO JO JO JO", response.code().toString())
                responseText = response.body()!!.string()
            } else if (type == "POST_WITH_ZIP") {
                // The encoded form is UTF-8 bytes compressed into an in-memory buffer.
                val bytes = params!!.toByteArray(Charsets.UTF_8)
                val baos = ByteArrayOutputStream()
                with(GZIPOutputStream(baos)) {
                    write(bytes)
                    flush()
                    // close writes the gzip trailer. baos.toByteArray() is read only after this,
                    // so it holds a complete gzip stream.
                    close()
                }
                Log.e("JO JO JO JO", baos.toByteArray().toString())
                // The Content-Type stays form-urlencoded. The Content-Encoding header is what
                // tells the server that the body is compressed.
                response = client.newCall(Request.Builder().post(
                    RequestBody.create(
                        MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"),
                        baos.toByteArray()
                    )
                ).header("Content-Encoding", "gzip").url(url).build()
                ).execute()
                Log.e("JO JO JO JO", response.code().toString())
                responseText = response!!.body()!!.string()
            } else if (type == "POST_WITH_MULTIPART") {
                response = client.newCall(Request.Builder()
                    .post(
                        RequestBody.create(
                            MediaType.parse("multipart/form-data; charset=utf-8"),
                            params
                        )

                    )
                    .url(url)
                    .build()
                ).execute()
                Log.e("JO JO JO JO", response.code().toString())
                responseText = response.body()!!.string()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure in any branch replaces the result with this literal instead of null.
            // Callers therefore get a non-null String even when nothing was received.
            responseText = "yes this is return"
        }

        return responseText
    }

    // Builds a URL-encoded form body from the map
    private fun makeRequest(parameters: HashMap<String, String>): String {
        // first puts "&" only between pairs. For example, {"latitude"="1.5", "longitude"="2 3"}
        // becomes "latitude=1.5&longitude=2+3", in HashMap iteration order rather than insertion
        // order.
        var first = true
        val requestParams = StringBuilder()
        for (key in parameters.keys) {
            if (!first)
                requestParams.append("&")
            // Values are encoded and keys are not. Every key used here is a plain ASCII name, and
            // values cannot be null because they come from the map's own keys.
            requestParams.append(key).append("=").append(URLEncoder.encode(parameters[key], "utf-8"))
            first = false
        }
        Log.e("Params => ", requestParams.toString())
        return requestParams.toString()
    }

    override fun doInBackground(vararg params: String): E? {
        var response: E? = null

        try {
            // A query with no matching branch leaves response null. The vararg array is passed on
            // whole with the spread operator, so each helper indexes the same positions the caller
            // supplied.
            when (query) {
                "dash_2" -> response = executeDashboard(*params)
                "events" -> response = executeEvents(*params)
                "social" -> response = executeSocial(*params)
                "geo" -> response = executeGeo(*params)
                "exam" -> response = executeExams(*params)
                "face" -> response = executeFace(*params)
                "issue" -> response = executeIssues(*params)
                "exam_submit" -> response = executeExamsSubmit(*params)
                "weather" -> response = executeWeather(*params)
                "geo_send" -> response = executeGeoTag(*params)
            }
        } catch (e: Exception) {
            // Exceptions thrown by any helper, including bad indexes and null bodies, end here and
            // the result stays null.
            e.printStackTrace()
        }

        return response
    }

    override fun onPostExecute(result: E) {
        // Runs on the main thread after doInBackground. With a null callback the result is simply
        // dropped.
        callback?.onTaskCompleted(result)
    }
}
