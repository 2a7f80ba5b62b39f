package com.symeNix.sunny.shoolini.MyGuardian.Shake

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

object AccessManager {

    /**
     * True when the device has an accelerometer, which fall detection listens to.
     */
    fun isAccSupported(context: Context): Boolean {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager? ?: return false
        return sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).isNotEmpty()
    }
}
