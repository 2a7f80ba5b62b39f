/*
 * Records a silent video, uploads it to an S3 bucket and then asks a background task to generate a
 * face ID from the uploaded object key. Control flows from the record button to the camera
 * listener. onVideoTaken passes the file path to uploadToAwsS3Bucket, which runs on a worker
 * thread. Its TransferListener calls uploadToFaceId once the transfer completes. Two Timers share
 * the screen: a one-second countdown during recording, and a five-second progress ticker that runs
 * until real upload progress arrives. resetRecording is the common return to the idle state, and
 * onDestroy stops both timers and detaches the transfer listener.
 */
package com.symeNix.sunny.shoolini.FaceId

import android.graphics.Color
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.BounceInterpolator
import android.view.animation.TranslateAnimation
import android.app.ProgressDialog

import androidx.appcompat.app.AppCompatActivity

import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtilityOptions
import com.amazonaws.services.s3.AmazonS3Client
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.Tool
import com.symeNix.sunny.shoolini.Utils.AsyncGeneric
import com.symeNix.sunny.shoolini.Utils.ShooliniTaskManager
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.Mode

import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors

import kotlinx.android.synthetic.main.activity_face_id.*

import org.jetbrains.anko.toast

import org.json.JSONObject

import tourguide.tourguide.Overlay
import tourguide.tourguide.Pointer
import tourguide.tourguide.ToolTip
import tourguide.tourguide.TourGuide

class FaceIdActivity : AppCompatActivity() {
    /**
     * Set true when recording starts and cleared by resetRecording; while true, taps on the record
     * button are ignored.
     */
    var isRecording = false
    private var mTourGuideHandler: TourGuide? = null
    /**
     * While true, the next tap on the record button only dismisses the tutorial and does not start
     * a recording.
     */
    var isTooltipShowing = false
    var progressDialog: ProgressDialog? = null
    private var timer: Timer? = null
    /**
     * Seconds shown by CountdownTask, which displays the value and then decrements it, so the view
     * reads 10, 9, 8 at one-second intervals; it is set back to 10 on recording start and on
     * reset.
     */
    internal var counter = 10
    /**
     * Step shown by ViewerProgressTask, raised by one per tick; stopViewerTimer sets it back to 0.
     */
    internal var viewerCounter = 0
    private var viewerTimer: Timer? = null
    /**
     * Kept so onDestroy can detach the listener from a transfer that may still be running.
     */
    private var uploadObserver: TransferObserver? = null
    
    /**
     * Reuses the current Timer or creates one, then schedules a CountdownTask to run at once and
     * every 1000 ms after that.
     */
    private fun startTimer() {
        try {
            if (timer == null) {
                timer = Timer()
            }
            timer?.scheduleAtFixedRate(CountdownTask(), 0, 1000)
        } catch (e: Exception) {
            e.printStackTrace()
            stopTimer()
            timer?.scheduleAtFixedRate(CountdownTask(), 0, 1000)
        }
    }
    
    // Synchronized with stopViewerTimer: the upload thread starts it while the UI thread may be
    // stopping it in onDestroy, and a start after that destroy schedules nothing.
    @Synchronized
    internal fun startViewerTimer() {
        if (isDestroyed) return
        try {
            if (viewerTimer == null) {
                viewerTimer = Timer()
            }
            // Ticks at 0, 5, 10, 15 and 20 seconds set the bar to 0, 1, 2, 3 and 4, leaving
            // viewerCounter at 5.
            viewerTimer?.scheduleAtFixedRate(ViewerProgressTask(), 0, 5000)
        } catch (e: Exception) {
            e.printStackTrace()
            stopViewerTimer()
            viewerTimer?.scheduleAtFixedRate(ViewerProgressTask(), 0, 5000)
        }
    }
    
    internal inner class CountdownTask : TimerTask() {
        override fun run() {
            // When the activity is finishing, the tick posts nothing to the UI, but the Timer
            // keeps running until it is cancelled.
            if (!isFinishing) {
                runOnUiThread {
                    timer_view.text = counter.toString()
                    counter--
                }
            }
        }
    }
    
    internal inner class ViewerProgressTask : TimerTask() {
        override fun run() {
            if (!isFinishing) {
                runOnUiThread {
                    pgb_progress4.setAdProgress(viewerCounter++)
                }
            }
        }
    }
    
    private fun stopTimer() {
        // A cancelled Timer cannot accept new tasks, so the field is nulled here and startTimer
        // builds a fresh one. The text is cleared through runOnUiThread so this can be called from
        // any thread.
        timer?.run {
            purge()
            cancel()
            timer = null
            runOnUiThread {
                timer_view.text = ""
            }
        }
    }
    
    @Synchronized
    internal fun stopViewerTimer() {
        // Zeroed first, so the next run of the progress ticker starts from 0 again.
        viewerCounter = 0
        viewerTimer?.run {
            purge()
            cancel()
            viewerTimer = null
        }
    }
    
    
    /**
     * Sets the tooltip flag before building the pointer and overlay, then plays the tutorial on
     * the anchor view; any failure is shown as a generic toast.
     */
    private fun showTutorial(tooltip: ToolTip?, anchor: View, style: Overlay.Style? = Overlay.Style.Circle) {
        try {
            isTooltipShowing = true
            val pointer = Pointer().setColor(Color.parseColor("#6A0000")).setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
            mTourGuideHandler?.setPointer(pointer)?.setToolTip(tooltip)?.setOverlay(
                Overlay().setBackgroundColor(Color.parseColor("#55000000")).setStyle(style)
            )?.playOn(anchor)
        } catch (e: Exception) {
            e.printStackTrace()
            toast("Unknown error occurred")
        }
    
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_id)
        // Binds the camera to this activity's lifecycle, so it opens and closes with the screen.
        camera.setLifecycleOwner(this)
        mTourGuideHandler = TourGuide.init(this).with(TourGuide.Technique.Click)
        val tutorial1Tooltip = tooltip("Record Video", "Click the button to record video and wait for few seconds for the process to finish!", Gravity.TOP, Gravity.CENTER)
        showTutorial(tutorial1Tooltip, record_video)
        
        // The camera callbacks drive the UI state: recording start turns the button red and starts
        // the countdown, recording end and errors reset the UI, and a finished video starts the
        // upload.
        camera.addCameraListener(object : CameraListener() {
            override fun onVideoTaken(result: VideoResult) {
                uploadToAwsS3Bucket(result.file.absolutePath)
                super.onVideoTaken(result)
            }
            
            override fun onCameraError(exception: CameraException) {
                timer_view.text = ""
                resetRecording()
                toast("Something went wrong with your camera. Try again")
                exception.printStackTrace()
            }
            
            override fun onVideoRecordingStart() {
                record_video.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.red))
                isRecording = true
                // Reset before startTimer, so the first tick, which runs immediately, shows 10.
                counter = 10
                startTimer()
                super.onVideoRecordingStart()
            }
            
            override fun onVideoRecordingEnd() {
                timer_view.text = ""
                resetRecording()
                super.onVideoRecordingEnd()
            }
        })
        
        
        // A tap has three outcomes: it dismisses the tutorial if showing, starts a recording if
        // idle, or does nothing while recording.
        record_video.setOnClickListener {
            
            if (isTooltipShowing) {
                mTourGuideHandler?.run {
                    cleanUp()
                }
                isTooltipShowing = false
            } else if (!isRecording) {
                camera.mode = Mode.VIDEO
                camera.audio = Audio.OFF
                // Every recording targets the same path in filesDir; onVideoTaken later receives
                // this file.
                camera.takeVideo(File(filesDir, "shoolini_face.mp4"))
                timer_view.text = ""
            }
            
        }
    }
    
    /**
     * Builds a tooltip that bounces in over one second from 200 pixels below its resting place;
     * fillAfter keeps it there afterwards. The two gravity flags are OR-ed together, for example
     * TOP with CENTER.
     */
    fun tooltip(title: String, desc: String, animationGravity: Int, gravity: Int): ToolTip? {
        val enterAnimation = TranslateAnimation(0f, 0f, 200f, 0f)
        enterAnimation.duration = 1000
        enterAnimation.fillAfter = true
        enterAnimation.interpolator = BounceInterpolator()
        
        val tooltip: ToolTip = Tool().setTitle(title)
          .setDescription(desc)
          .setTextColor(Color.parseColor("#bdc3c7"))
          .setBackgroundColor(Color.parseColor("#3389C4"))
          .setShadow(true)
          .setGravity(animationGravity or gravity)
          .setEnterAnimation(enterAnimation)
        return tooltip
    }
    
    fun resetRecording() {
        // The counter is reset on the calling thread, while all view and timer changes are posted
        // to the UI thread, so the upload worker and transfer callbacks can call this too.
        counter = 10
        runOnUiThread {
            pgb_progress4.visibility = View.GONE
            record_video.show()
            isRecording = false
            record_video.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorPrimary))
            stopTimer()
            stopViewerTimer()
            timer_view.text = ""
        }
        
    }
    
    fun uploadToAwsS3Bucket(filePath: String) {
        val uploaderThread = Executors.newSingleThreadExecutor()
        uploaderThread.submit {
            try {
                // Started first, so the bar moves while the S3 client is still being built.
                startViewerTimer()
    
                if (!isFinishing) {
                    runOnUiThread {
                        pgb_progress4.visibility = View.VISIBLE
                        record_video.hide()
                        pgb_progress4.setAdProgress(0)
                    }
                }
                
                val sharedPreferences = getSharedPreferences("default", Context.MODE_PRIVATE)
                
                // The user code, user id and S3 keys are read from the "default" preferences, and
                // each falls back to an empty string when it is missing.
                val userName = sharedPreferences.getString("FACE_ID_USER_CODE", "")
                val userID = sharedPreferences.getString("FACE_ID_USER_ID", "")
                val mAWSCredentials = BasicAWSCredentials(
                  sharedPreferences.getString("AWS_ACCESS_KEY", ""),
                  sharedPreferences.getString("AWS_SECRET_KEY", ""))
    
                val clientConfiguration = ClientConfiguration()
                // 300000 ms is five minutes, used for both the connection and socket timeouts,
                // with up to four retries on error.
                clientConfiguration.connectionTimeout = 300000
                clientConfiguration.isEnableGzip = true
                clientConfiguration.maxErrorRetry = 4
                clientConfiguration.socketTimeout = 300000
                
                
                val s3Client = AmazonS3Client(mAWSCredentials, clientConfiguration)
                
                val options = TransferUtilityOptions()
                options.transferServiceCheckTimeInterval = 1L
    
                val transferUtility = TransferUtility.builder().context(applicationContext).s3Client(s3Client)
                  .defaultBucket("example-face-bucket").transferUtilityOptions(options).build()
                
                // The object key is "<code>/<code>.mp4", so a user code of AB12 gives
                // AB12/AB12.mp4; the same key is passed to uploadToFaceId.
                val uploadObserver = transferUtility.upload("$userName/$userName.mp4", File(filePath))
                this.uploadObserver = uploadObserver
                
                if (!isFinishing) {
                    runOnUiThread {
                        pgb_progress4.visibility = View.VISIBLE
                        record_video.hide()
                    }
                }
                uploadObserver.setTransferListener(object : TransferListener {
                    
                    override fun onStateChanged(id: Int, state: TransferState) {
                        // Only the COMPLETED and FAILED states act; every other state change is
                        // ignored.
                        if (TransferState.COMPLETED === state) {
                            Log.e("What we ", " DONE 1")
                            // resetRecording serves failures and this normal end alike. It restores the record
                            // button and stops both timers before the face ID request starts.
                            resetRecording()
                            uploadToFaceId("$userName/$userName.mp4", userName = userName, userId = userID)
                        } else if (TransferState.FAILED === state) {
                            if (!isFinishing) {
                                resetRecording()
                                toast("Network error occurred! While uploading file. Please try again")
                            }
                        }
                        
                    }
                    
                    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                        // For example, 512 of 2048 bytes gives 512/2048*100 = 25. The first
                        // progress callback stops the five-second ticker, so real progress
                        // replaces the simulated steps.
                        val percentage = (bytesCurrent.toFloat() / bytesTotal * 100).toInt()
                        if (!isFinishing) {
                            stopViewerTimer()
                            runOnUiThread {
                                pgb_progress4.setAdProgress(percentage)
                            }
                        }
                    }
                    
                    override fun onError(id: Int, ex: Exception) {
                        // A transfer error returns the UI to idle and reports a timeout.
                        ex.printStackTrace()
                        resetRecording()
                        toast("Timeout error! Please try again!")
                        
                    }
                    
                }
                )
                                    
                
            } catch (e: Exception) {
                // Any exception while building the client or starting the upload also returns the
                // UI to idle.
                e.printStackTrace()
                resetRecording()
                // Toasts must be shown from the UI thread
                runOnUiThread {
                    toast("Timeout error! Please try again!")
                }
            }
        }
        
        
    }
    
    /**
     * Shows a progress dialog the user cannot cancel, then runs a ShooliniTaskManager tagged
     * "face" with the key, name and id. Its callback dismisses the dialog and reads "response" and
     * "error" from the JSON reply; a null reply gets its own message.
     */
    internal fun uploadToFaceId(key: String, userName: String?, userId: String?) {
        try {
            if (!isFinishing) {
                progressDialog = ProgressDialog.show(this, resources.getString(R.string.title_string), "Generating Face ID....", false, false)
            }
            val tasker = ShooliniTaskManager<String>("face", object : AsyncGeneric {
                override fun <String> onTaskCompleted(response: String?) {
                    progressDialog?.dismiss()
                    if (response != null) {
                        try {
                            val jObject = JSONObject(response.toString())
                            // The server's "response" text appears both in timer_view and as a
                            // toast.
                            timer_view.text = jObject.getString("response")
                            toast(jObject.getString("response"))
                            // A reply with "error" false persists FACE_ID_USER_SUCCESS. The
                            // activity closes 3 seconds later, leaving the "response" text on
                            // screen long enough to read. A missing key throws into the catch
                            // below, which tells the user.
                            if (!jObject.getBoolean("error")) {
                                getSharedPreferences("default", Context.MODE_PRIVATE).edit().putBoolean("FACE_ID_USER_SUCCESS", true).apply()
                                Handler().postDelayed({
                                    finish()
                                }, 3000)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            toast("We are experiencing some problem right now! Please try again")
                        }
                    } else {
                        toast("We are experiencing some problem right now! Please try again. Error code: -1001")
                    }
                }
            })
            // Arguments are passed in the order key, user name, user id.
            tasker.execute(key, userName, userId)
        } catch (e: Exception) {
            e.printStackTrace()
            toast("We are experiencing some problem right now! Please try again")
        }
        
    }
    
    /**
     * These lifecycle overrides only forward to the superclass.
     */
    override fun onStart() {
        super.onStart()
    }
    
    override fun onResume() {
        super.onResume()
    }
    
    override fun onPause() {
        super.onPause()
    }
    
    override fun onStop() {
        super.onStop()
    }
    
    override fun onDestroy() {
        // Both timers are stopped before super.onDestroy, so no further tick posts to views that
        // are being torn down.
        stopTimer()
        stopViewerTimer()
        // The upload goes on without this screen, which no longer hears of it.
        uploadObserver?.cleanTransferListener()
        super.onDestroy()
    }
}
