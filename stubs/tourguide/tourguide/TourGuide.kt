// Stand-in for tourguide.tourguide (TourGuide, ToolTip, Overlay, Pointer): playOn lays a see-through overlay over
// the activity with a pointer dot on the anchor view and a tooltip box above or below it; cleanUp removes it.
package tourguide.tourguide

import android.app.Activity
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Builds the overlay only when playOn runs, from the pointer, tooltip and overlay set beforehand,
 * adding it to the activity's content frame, and removes it in cleanUp.
 */
class TourGuide private constructor(private val activity: Activity) {
    enum class Technique { Click }

    private var pointer: Pointer? = null
    private var toolTip: ToolTip? = null
    private var overlay: Overlay? = null
    private var frame: FrameLayout? = null

    /**
     * The technique is ignored here, unlike the library, which keeps it to decide how the guide
     * reacts to clicks.
     */
    fun with(technique: Technique) = this

    fun setPointer(pointer: Pointer) = apply { this.pointer = pointer }

    fun setToolTip(toolTip: ToolTip?) = apply { this.toolTip = toolTip }

    fun setOverlay(overlay: Overlay) = apply { this.overlay = overlay }

    fun playOn(anchor: View) = apply {
        anchor.post {
            cleanUp()
            val root = activity.findViewById<FrameLayout>(android.R.id.content)
            val at = Rect().also { anchor.getGlobalVisibleRect(it) }
            val origin = Rect().also { root.getGlobalVisibleRect(it) }
            at.offset(-origin.left, -origin.top)
            val f = FrameLayout(activity)
            overlay?.let { f.setBackgroundColor(it.backgroundColor) }
            pointer?.let { p ->
                val size = (24 * activity.resources.displayMetrics.density).toInt()
                f.addView(View(activity).apply {
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(p.color) }
                    x = at.centerX() - size / 2f
                    y = at.centerY() - size / 2f
                }, size, size)
            }
            toolTip?.let { t ->
                val above = t.gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.TOP
                val box = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(32, 24, 32, 24)
                    setBackgroundColor(t.backgroundColor)
                    if (t.shadow) elevation = 8f
                    for (text in listOf(t.title, t.description)) addView(TextView(activity).apply {
                        this.text = text
                        setTextColor(t.textColor)
                    })
                }
                val params = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                        Gravity.CENTER_HORIZONTAL or if (above) Gravity.BOTTOM else Gravity.TOP)
                if (above) params.bottomMargin = root.height - at.top else params.topMargin = at.bottom
                f.addView(box, params)
                t.enterAnimation?.let { box.startAnimation(it) }
            }
            root.addView(f, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            frame = f
        }
    }

    fun cleanUp() {
        frame?.let { (it.parent as? FrameLayout)?.removeView(it) }
        frame = null
    }

    companion object {
        @JvmStatic
        fun init(activity: Activity) = TourGuide(activity)
    }
}

open class ToolTip {
    @JvmField internal var title = ""
    @JvmField internal var description = ""
    @JvmField internal var textColor = 0
    @JvmField internal var backgroundColor = 0
    @JvmField internal var shadow = false
    @JvmField internal var gravity = Gravity.CENTER
    @JvmField internal var enterAnimation: Animation? = null

    fun setTitle(title: String) = apply { this.title = title }

    fun setDescription(description: String) = apply { this.description = description }

    fun setTextColor(color: Int) = apply { textColor = color }

    fun setBackgroundColor(color: Int) = apply { backgroundColor = color }

    fun setShadow(shadow: Boolean) = apply { this.shadow = shadow }

    fun setGravity(gravity: Int) = apply { this.gravity = gravity }

    fun setEnterAnimation(animation: Animation) = apply { enterAnimation = animation }
}

class Overlay {
    enum class Style { Circle }

    @JvmField internal var backgroundColor = 0

    fun setBackgroundColor(color: Int) = apply { backgroundColor = color }

    /**
     * The style is ignored here, so the overlay colour covers the anchor too, unlike the library,
     * which cuts a circle or rectangle around it.
     */
    fun setStyle(style: Style?) = this
}

class Pointer {
    @JvmField internal var color = 0

    fun setColor(color: Int) = apply { this.color = color }

    /**
     * The gravity is ignored, so the dot always sits on the anchor's centre, unlike the library,
     * which offsets the pointer by it.
     */
    fun setGravity(gravity: Int) = this
}
