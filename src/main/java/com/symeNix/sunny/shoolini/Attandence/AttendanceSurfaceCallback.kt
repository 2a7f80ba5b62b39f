/*
 * Implements every SurfaceHolder callback as a no-op, so surface creation, change and destruction
 * trigger nothing.
 */
package com.symeNix.sunny.shoolini.Attandence

import android.view.SurfaceHolder

class AttendanceSurfaceCallback : SurfaceHolder.Callback {
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceCreated(holder: SurfaceHolder) {

    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {

    }
}
