/*
 * A job service that does no work: onStartJob reports nothing running, and onStopJob asks for no
 * reschedule.
 */
package com.symeNix.sunny.shoolini.JobScheduler

import android.app.job.JobParameters
import android.app.job.JobService

class JobScheduler : JobService(){
    override fun onStartJob(params: JobParameters?): Boolean {
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }
}
