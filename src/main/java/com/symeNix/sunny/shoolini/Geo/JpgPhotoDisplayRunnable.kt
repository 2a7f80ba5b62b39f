/*
 * Shows the activity's stored bitmap in the photo_clicked view and makes it visible; it is posted
 * to the UI thread by the JPEG callback.
 */
package com.symeNix.sunny.shoolini.Geo

import android.view.View
import android.widget.ImageView

import com.symeNix.sunny.shoolini.R

// Helps in displaying the photograph on the side
internal class JpgPhotoDisplayRunnable(private val callback: JpgPictureCallback) : Runnable{

        override fun run() {
                callback.activity.findViewById<ImageView>(R.id.photo_clicked).setImageBitmap(callback.activity.bitmap)
                callback.activity.findViewById<ImageView>(R.id.photo_clicked).visibility = View.VISIBLE
        }
}
