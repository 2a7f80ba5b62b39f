/*
 * Ignores raw camera image data; each callback only writes a debug log.
 */
package com.symeNix.sunny.shoolini.Attandence

import android.hardware.Camera
import android.util.Log

internal object RawPictureCallback : Camera.PictureCallback {
    override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
        Log.d(" Raw", "Empty")
    }
}
