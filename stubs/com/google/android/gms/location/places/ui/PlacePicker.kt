// Stand-in for Google Play services' PlacePicker: PlacePickerActivity asks for the place as "latitude,longitude" and
// hands back the place the user enters.
package com.google.android.gms.location.places.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.gms.location.places.Place
import com.google.android.gms.maps.model.LatLng

object PlacePicker {
    class IntentBuilder {
        fun build(activity: Activity) = Intent(activity, PlacePickerActivity::class.java)
    }

    @JvmStatic fun getPlace(context: Context, intent: Intent?) =
        Place(LatLng(intent!!.getDoubleExtra("latitude", 0.0), intent.getDoubleExtra("longitude", 0.0)))
}

/**
 * The user types a position rather than picking one on a map as in Play services. Any input other
 * than two numbers leaves the screen open.
 */
class PlacePickerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val place = EditText(this).apply { id = android.R.id.edit; hint = "latitude,longitude" }
        val select = Button(this).apply { id = android.R.id.button1; text = "Select this location" }
        select.setOnClickListener {
            val p = place.text.split(",").mapNotNull { it.trim().toDoubleOrNull() }
            if (p.size == 2) {
                setResult(RESULT_OK, Intent().putExtra("latitude", p[0]).putExtra("longitude", p[1]))
                finish()
            }
        }
        setContentView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(place); addView(select) })
    }
}
