// Stand-in for pl.aprilapps.easyphotopicker (EasyImage 1.x API, DefaultCallback): opens an image picker
// (ACTION_GET_CONTENT) and hands the picked image back as a file copied into the cache folder.
package pl.aprilapps.easyphotopicker

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import java.io.File
import java.util.UUID

object EasyImage {
    enum class ImageSource { GALLERY }

    private const val REQUEST_PICK = 0x3a6c
    private var pickType = 0

    fun openChooserWithGallery(fragment: Fragment, chooserTitle: String, type: Int) {
        pickType = type
        // Offers only apps that pick existing images, where the library's chooser also lists
        // camera apps.
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        fragment.startActivityForResult(Intent.createChooser(pick, chooserTitle), REQUEST_PICK)
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity, callbacks: DefaultCallback) {
        // A cancelled pick returns silently; the library calls onCanceled.
        if (requestCode != REQUEST_PICK || resultCode != Activity.RESULT_OK) return
        try {
            val file = File(activity.cacheDir, "EasyImage/${UUID.randomUUID()}.jpg")
            file.parentFile!!.mkdirs()
            activity.contentResolver.openInputStream(data!!.data!!)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            callbacks.onImagePicked(file, ImageSource.GALLERY, pickType)
        } catch (e: Exception) {
            callbacks.onImagePickerError(e, ImageSource.GALLERY, pickType)
        }
    }
}

abstract class DefaultCallback {
    open fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {}

    abstract fun onImagePicked(imageFile: File?, source: EasyImage.ImageSource?, type: Int)
}
