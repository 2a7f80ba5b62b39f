// Stand-in for Anko (org.jetbrains.anko) commons and layout DSL: only the helpers the app calls.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

/**
 * Anko's version also takes vararg extra pairs for the Intent. This one starts the activity with
 * no extras.
 */
inline fun <reified T : Activity> Context.startActivity() = startActivity(Intent(this, T::class.java))

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.getMainLooper() === Looper.myLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}

fun View.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

var View.padding: Int
    get() = error("Property does not have a getter")
    set(v) = setPadding(v, v, v, v)

var View.backgroundColor: Int
    get() = error("Property does not have a getter")
    set(v) = setBackgroundColor(v)

var TextView.textColor: Int
    get() = error("Property does not have a getter")
    set(v) = setTextColor(v)

inline fun Context.relativeLayout(init: RelativeLayout.() -> Unit): RelativeLayout = RelativeLayout(this).apply(init)

inline fun ViewGroup.textView(init: TextView.() -> Unit): TextView = TextView(context).apply(init).also { addView(it) }
