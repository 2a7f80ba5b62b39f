// Stand-in for io.github.dreierf.materialintroscreen.MaterialIntroActivity: shows the added slides in order in a
// code-built screen with Back/Next buttons; Next asks for the slide's missing neededPermissions, then checks
// canMoveFurther, and after the last slide calls onFinish() and finishes.
package io.github.dreierf.materialintroscreen

import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.github.dreierf.materialintroscreen.animations.ViewTranslationWrapper

/**
 * Unlike the library's activity, which pages slides in a swipeable ViewPager with indicators, this
 * stub moves between slides only through its Back and Next buttons, keeping all added fragments in
 * one container and hiding every one but the current slide.
 */
open class MaterialIntroActivity : AppCompatActivity() {
    private val slides = ArrayList<SlideFragment>()
    private var position = 0
    private var fadeOnFinish = false
    private lateinit var root: LinearLayout
    private lateinit var backButton: Button
    private lateinit var nextButton: Button
    lateinit var backButtonTranslationWrapper: ViewTranslationWrapper
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        // Slides are added again by the subclass on every create, so restored fragments are not wanted.
        super.onCreate(null)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(FrameLayout(this).apply { id = CONTAINER_ID }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        backButton = Button(this).apply { text = "Back"; setOnClickListener { show(position - 1) } }
        nextButton = Button(this).apply { setOnClickListener { next() } }
        root.addView(LinearLayout(this).apply {
            addView(backButton)
            addView(View(context), LinearLayout.LayoutParams(0, 0, 1f))
            addView(nextButton)
        })
        setContentView(root)
        backButtonTranslationWrapper = ViewTranslationWrapper(backButton)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (slides.isNotEmpty()) show(0)
    }

    fun addSlide(slide: SlideFragment) {
        slides.add(slide)
        supportFragmentManager.beginTransaction().add(CONTAINER_ID, slide).hide(slide).commit()
    }

    /**
     * Only adds a fade-out window animation when the activity finishes after the last slide, where
     * the library fades the last slide out while it is swiped away.
     */
    fun enableLastSlideAlphaExitTransition(enable: Boolean) {
        fadeOnFinish = enable
    }

    open fun onFinish() {}

    private fun show(index: Int) {
        position = index
        val transaction = supportFragmentManager.beginTransaction()
        slides.forEachIndexed { i, s -> if (i == index) transaction.show(s) else transaction.hide(s) }
        transaction.commit()
        val slide = slides[index]
        root.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColor()))
        val tint = ColorStateList.valueOf(ContextCompat.getColor(this, slide.buttonsColor()))
        backButton.backgroundTintList = tint
        nextButton.backgroundTintList = tint
        backButton.visibility = if (index > 0) View.VISIBLE else View.INVISIBLE
        backButtonTranslationWrapper.enterTranslate(if (index > 0) 1f else 0f)
        nextButton.text = if (index == slides.size - 1) "Finish" else "Next"
    }

    private fun next() {
        val slide = slides[position]
        val missing = slide.neededPermissions().orEmpty()
                .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        when {
            missing.isNotEmpty() -> ActivityCompat.requestPermissions(this, missing.toTypedArray(), PERMISSIONS_REQUEST)
            !slide.canMoveFurther() -> Toast.makeText(this, slide.cantMoveFurtherErrorMessage(), Toast.LENGTH_SHORT).show()
            position < slides.size - 1 -> show(position + 1)
            else -> {
                onFinish()
                finish()
                if (fadeOnFinish) overridePendingTransition(0, android.R.anim.fade_out)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSIONS_REQUEST && grantResults.isNotEmpty() &&
                grantResults.all { it == PackageManager.PERMISSION_GRANTED }) next()
    }

    private companion object {
        const val CONTAINER_ID = 0x00ff0001
        const val PERMISSIONS_REQUEST = 1
    }
}
