// Stand-in for CameraView (com.otaliastudios:cameraview), a camera device that cannot run here: takeVideo writes a
// real file and ends the recording after 10 s (the face screen's countdown), calling the listeners on the main thread.
package com.otaliastudios.cameraview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.Mode
import java.io.File

class CameraView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val listeners = ArrayList<CameraListener>()
    var mode = Mode.PICTURE
    var audio = Audio.ON
    private var ending: Runnable? = null

    fun setLifecycleOwner(owner: LifecycleOwner) {}

    fun addCameraListener(listener: CameraListener) {
        listeners.add(listener)
    }

    fun takeVideo(file: File) {
        if (ending != null) return
        post { listeners.forEach { it.onVideoRecordingStart() } }
        ending = Runnable {
            ending = null
            file.writeBytes(ByteArray(16 * 1024) { it.toByte() })
            listeners.forEach { it.onVideoRecordingEnd() }
            listeners.forEach { it.onVideoTaken(VideoResult(file)) }
        }.also { postDelayed(it, 10_000) }
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(ending)
        ending = null
        super.onDetachedFromWindow()
    }
}

abstract class CameraListener {
    open fun onVideoTaken(result: VideoResult) {}
    open fun onCameraError(exception: CameraException) {}
    open fun onVideoRecordingStart() {}
    open fun onVideoRecordingEnd() {}
}

class VideoResult(val file: File)

class CameraException : RuntimeException()
