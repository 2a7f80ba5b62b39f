/*
 * Sleeps 500 ms and prints the stack trace if interrupted, then still posts
 * GuardianOnResumeUiRunnable to the Guardian UI thread.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Activity

class GuardianOnResumeRunnable(val guardian: Guardian) : Runnable {

    override fun run() {
        try {
            Thread.sleep(500)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        guardian.runOnUiThread(GuardianOnResumeUiRunnable(this))
    }

}
