// Stand-in for io.github.dreierf.materialintroscreen.SlideFragment and SlideFragmentBuilder: a slide that
// MaterialIntroActivity shows; the builder's slide shows an image, a title and a description.
package io.github.dreierf.materialintroscreen

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment

open class SlideFragment : Fragment() {
    open fun backgroundColor(): Int = requireArguments().getInt("backgroundColor")

    open fun buttonsColor(): Int = requireArguments().getInt("buttonsColor")

    open fun neededPermissions(): Array<String>? = arguments?.getStringArray("neededPermissions")

    open fun canMoveFurther(): Boolean = true

    /**
     * Gives an empty message in this stub, unlike the library, whose default is a string resource
     * of its own.
     */
    open fun cantMoveFurtherErrorMessage(): String = ""

    /**
     * Builds its views in code here, where the library inflates its own slide layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val args = requireArguments()
        val ctx = inflater.context
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
            addView(ImageView(ctx).apply { setImageResource(args.getInt("image")) })
            for ((text, size) in listOf(args.getString("title") to 24f, args.getString("description") to 16f)) {
                addView(TextView(ctx).apply {
                    this.text = text
                    textSize = size
                    gravity = Gravity.CENTER
                    setTextColor(Color.WHITE)
                })
            }
        }
    }
}

class SlideFragmentBuilder {
    private val args = Bundle()

    fun backgroundColor(color: Int) = apply { args.putInt("backgroundColor", color) }

    fun buttonsColor(color: Int) = apply { args.putInt("buttonsColor", color) }

    fun neededPermissions(permissions: Array<String>) = apply { args.putStringArray("neededPermissions", permissions) }

    fun image(image: Int) = apply { args.putInt("image", image) }

    fun title(title: String) = apply { args.putString("title", title) }

    fun description(description: String) = apply { args.putString("description", description) }

    fun build() = SlideFragment().apply { arguments = args }
}
