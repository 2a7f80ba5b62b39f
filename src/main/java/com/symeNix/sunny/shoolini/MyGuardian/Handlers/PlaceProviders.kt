package com.symeNix.sunny.shoolini.MyGuardian.Handlers

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian
import com.symeNix.sunny.shoolini.MyGuardian.Utils.PlaceParsor

import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

/**
 * Place suggestions for SearchActivity. CONTENT_URI/<text>?limit=N gives at most N rows of
 * (place id, description, name) from the Google place autocomplete web API.
 */
class PlaceProviders : ContentProvider() {

    companion object {
        val CONTENT_URI: Uri = Uri.parse("content://com.symeNix.sunny.shoolini.MyGuardian.PlaceProviders")
    }

    override fun onCreate(): Boolean {
        return true
    }

    /**
     * Does blocking network I/O, so it must be called off the main thread. A failed request gives
     * an empty cursor.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val cursor = MatrixCursor(arrayOf("_id", "description", "name"))
        val text = uri.lastPathSegment ?: return cursor
        val limit = uri.getQueryParameter("limit")?.toIntOrNull() ?: 50
        val url = StringBuilder(Guardian.PLACES_API_BASE).append("/place/autocomplete").append(Guardian.OUT_JSON)
            .append("?key=").append(Guardian.API_KEY)
            .append("&input=").append(URLEncoder.encode(text, "utf-8"))
        try {
            val reply = URL(url.toString()).openStream().bufferedReader().use { it.readText() }
            // Predictions without a name or description are left out.
            PlaceParsor().parse(JSONObject(reply)).filter { it.size == 3 }.take(limit).forEach {
                cursor.addRow(arrayOf(it["_id"], it["description"], it["name"]))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return cursor
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }
}
