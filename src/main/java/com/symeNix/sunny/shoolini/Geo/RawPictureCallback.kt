package com.symeNix.sunny.shoolini.Geo

import android.hardware.Camera
import android.util.Log

// Raw picture data is not used, the callback only logs
internal object RawPictureCallback : Camera.PictureCallback {

    /**
     * A single shared instance with no state serves every capture.
     */
    override fun onPictureTaken(data: ByteArray?, camera: Camera?){
        Log.d(" Raw","Empty")

    }
}
