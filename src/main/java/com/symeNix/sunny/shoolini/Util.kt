/*
 * Fetches a user's card record through Volley and saves its names, validity, photo and transport
 * fields to the "default" preferences, together with barcode and QR images drawn on the spot. It
 * then marks the card as generated with today's date. The companion's encode draws each image: it
 * turns a ZXing bit matrix into black and white pixels and returns the PNG bytes as Base64.
 * Storing the images as strings lets readers decode them later without building them again.
 */
package com.symeNix.sunny.shoolini

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.android.volley.Request
import com.android.volley.Response
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.symeNix.sunny.shoolini.DataObject.CardObject
import com.symeNix.sunny.shoolini.Singelton.GsonRequest
import com.symeNix.sunny.shoolini.Singelton.VolleySingleton
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The ID card's images and its regeneration from api/card_api.php.
 */
class Util {

    /**
     * Fetches the user's card, stores the profile and builds the barcode and QR images, as MainCard's
     * refresh does; a progress dialog shows meanwhile when [showDialog].
     */
    fun createIdCard(context: Context, username: String?, showDialog: Boolean) {
        // A null or empty name returns before any dialog or request, so no preference changes and
        // CARD_GENERATED keeps its old value.
        if (username.isNullOrEmpty()) return
        // This one value is both what the server receives and what both codes encode. Upper-casing
        // happens before trimming, so " ab12 " becomes "AB12".
        val user = username.toUpperCase(Locale.getDefault()).trim()
        // The dialog is null when not asked for. Both listeners dismiss it with ?., so each
        // outcome closes it when it exists.
        val dialog = if (showDialog) ProgressDialog.show(context, null, context.getString(R.string.loading_string)) else null
        val request = GsonRequest(Request.Method.POST, "https://portal.example/api/card_api.php", CardObject::class.java,
            hashMapOf("username" to user, "updte" to "1"), null,
            Response.Listener { card ->
                val transport = card.transportData
                // Every key goes through one editor and a single apply. When the reply has no
                // transport data, the four transport values are null, and putString with null
                // removes those keys rather than keeping older ones.
                context.getSharedPreferences("default", Context.MODE_PRIVATE).edit()
                    .putString("USERNAMECOMPLETE", card.firstName + " " + card.middleName + " " + card.lastName)
                    .putString("VALIDITY", card.validity)
                    .putString("PHOTODATA", card.photoData)
                    .putString("TRAN_DESIG", transport?.designation)
                    .putString("TRAN_MOB", transport?.mobile)
                    .putString("TRAN_DEST", transport?.destination)
                    .putString("TRAN_VAL", transport?.transportValidity)
                    .putString("BAR_CODE", TextToImageEncodeBar(user, context))
                    .putString("QR_CODE", TextToImageEncodeQr(user, context))
                    .putBoolean("CARD_GENERATED", true)
                    .putString("DATE_GENERATED", SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(System.currentTimeMillis()))
                    .apply()
                // The dialog closes only after the preference writes are queued.
                dialog?.dismiss()
            },
            Response.ErrorListener {
                // The error path dismisses the dialog but writes nothing, so a failed refresh
                // leaves the previous card data in place.
                dialog?.dismiss()
                it.printStackTrace()
            })
        // Nothing is sent until the request is queued. Volley then calls one of the two listeners
        // on the main thread.
        VolleySingleton.getInstance(context).addToRequestQueue(request)
    }

    companion object {
        /** A CODE 128 barcode of [text] as Base64 PNG data. */
        fun TextToImageEncodeBar(text: String, context: Context): String =
            encode(text, BarcodeFormat.CODE_128, 600, 150)

        /** A QR code of [text] as Base64 PNG data. */
        fun TextToImageEncodeQr(text: String, context: Context): String =
            encode(text, BarcodeFormat.QR_CODE, 400, 400)

        /**
         * The pixel array is sized from the matrix, not from the requested width and height. For a
         * 400 x 400 QR matrix it holds 160000 entries.
         */
        private fun encode(text: String, format: BarcodeFormat, width: Int, height: Int): String {
            val matrix = MultiFormatWriter().encode(text, format, width, height)
            val pixels = IntArray(matrix.width * matrix.height)
            for (y in 0 until matrix.height) for (x in 0 until matrix.width)
                // Pixels are stored row by row. In a 600-wide matrix, x = 3 and y = 2 lands at 2 *
                // 600 + 3 = 1203.
                pixels[y * matrix.width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            val bitmap = Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
            val out = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 100 has no effect on the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            // Base64.DEFAULT breaks the text into lines, so readers must decode with a matching
            // flag, as MainCardTest's stored helper does.
            return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
        }
    }
}
