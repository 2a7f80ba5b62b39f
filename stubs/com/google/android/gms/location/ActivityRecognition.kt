// Stand-in for Google Play services' ActivityRecognition, ActivityRecognitionResult and DetectedActivity: nothing
// recognises activities here, so a result is handed in with ActivityRecognitionApi.deliver, which fires the
// PendingIntent the code asked updates for, as Play services would.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import java.io.Serializable

object ActivityRecognition {
    @JvmField val API = Api()

    object ActivityRecognitionApi {
        private var callbackIntent: PendingIntent? = null

        // The client and interval are ignored and nothing is detected. Only deliver fires the kept
        // PendingIntent, whereas Play services sends results by itself at about this interval.
        fun requestActivityUpdates(client: GoogleApiClient?, detectionIntervalMillis: Long, callbackIntent: PendingIntent?) {
            this.callbackIntent = callbackIntent
        }

        fun removeActivityUpdates(client: GoogleApiClient?, callbackIntent: PendingIntent?) {
            if (callbackIntent == this.callbackIntent) this.callbackIntent = null
        }

        fun deliver(context: Context, result: ActivityRecognitionResult) =
            callbackIntent?.send(context, 0, Intent().putExtra(ActivityRecognitionResult.EXTRA, result))
    }
}

class ActivityRecognitionResult(val probableActivities: List<DetectedActivity>, val time: Long, val elapsedRealtimeMillis: Long) : Serializable {
    val mostProbableActivity get() = probableActivities.maxByOrNull { it.confidence }!!

    companion object {
        internal const val EXTRA = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT"
        @JvmStatic fun hasResult(intent: Intent?) = intent?.hasExtra(EXTRA) == true
        @JvmStatic fun extractResult(intent: Intent) = intent.getSerializableExtra(EXTRA) as ActivityRecognitionResult?
    }
}

class DetectedActivity(val type: Int, val confidence: Int) : Serializable {
    companion object {
        const val ON_FOOT = 2
        const val STILL = 3
        const val WALKING = 7
        const val RUNNING = 8
    }
}
