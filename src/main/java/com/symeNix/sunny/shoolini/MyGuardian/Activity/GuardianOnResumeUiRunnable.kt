/*
 * On the UI thread, calls checkIfUserOk on guardian.general with guardian.mode, asserting both are
 * non-null.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Activity

class GuardianOnResumeUiRunnable(private val parent: GuardianOnResumeRunnable) : Runnable {

    override fun run() {
        parent.guardian.general!!.checkIfUserOk(parent.guardian.mode!!)
    }

}
