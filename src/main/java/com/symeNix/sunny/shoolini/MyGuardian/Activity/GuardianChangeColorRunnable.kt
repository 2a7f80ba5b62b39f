/*
 * Sleeps 500 ms on whatever thread runs it, then posts GuardianChangeColorUiRunnable, which reads
 * guardian and schema from this object, onto the Guardian UI thread.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Activity

class GuardianChangeColorRunnable(val guardian: Guardian, val schema: Int) : Runnable {

    override fun run() {
        Thread.sleep(500)

        guardian.runOnUiThread(GuardianChangeColorUiRunnable(this))
    }

}
