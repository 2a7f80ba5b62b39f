// Stand-in for mehdi.sakout.fancybuttons.FancyButton: a plain Button (android:text and the other android:*
// attributes work as on any Button) with the icon setter the app calls.
package mehdi.sakout.fancybuttons

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class FancyButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Button(context, attrs) {
    init {
        isAllCaps = false
    }

    /** Shows the drawable left of the text. */
    fun setIconResource(resource: Int) = setCompoundDrawablesWithIntrinsicBounds(resource, 0, 0, 0)
}
