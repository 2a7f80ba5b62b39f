package com.symeNix.sunny.shoolini.Geo

import android.graphics.BitmapFactory
import android.hardware.Camera
import android.util.Log

// Handles the JPEG data of a taken picture
internal class JpgPictureCallback (val activity: GeoActivity) : Camera.PictureCallback{

        /**
         * A null buffer is ignored, and isClickingPic is left as it was.
         */
        override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
                // Null check
               if (data != null){
                    try {
                           // decodeByteArray returns null for undecodable data, and that result
                           // goes straight into rotateBitmap.
                           activity.bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                           // Rotate the decoded image
                           activity.bitmap = activity.rotateBitmap(activity.bitmap)

                           // Restart the camera for the next picture
                           activity.releaseCamera()
                           activity.setUpCamera()


                           Log.d(" Hurray it has image", "Great then")

                           // Show the taken photo
                           activity.runOnUiThread(
                                   JpgPhotoDisplayRunnable(this)
                           )
                           // Encode the image in base64 format
                           activity.getBase64String()

                    } catch (e: Exception) {
                            // Any failure in decoding, rotating, restarting the camera or encoding
                            // clears isClickingPic.
                            activity.isClickingPic = false
                            e.printStackTrace()
                            Log.e(" Encoding failed", "off cource")
                    }

               }
        }
}
