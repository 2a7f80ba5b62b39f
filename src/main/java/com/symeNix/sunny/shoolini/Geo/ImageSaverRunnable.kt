package com.symeNix.sunny.shoolini.Geo

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView

import com.symeNix.sunny.shoolini.R

// Runnable :  An interface pour classes whose instances are intended to be
// executed by a thread
internal class ImageSaverRunnable (private val saver: GeoActivity.ImageSaver,
                                   private val bitmap: Bitmap): Runnable {
    /**
     * Touches views, so it must run on the UI thread; it shows the saved bitmap, then makes it
     * visible.
     */
    override fun run() {

        saver.activity.findViewById<ImageView>(R.id.photo_clicked).setImageBitmap(bitmap)
        saver.activity.findViewById<ImageView>(R.id.photo_clicked).visibility = View.VISIBLE

    }

}
