/*
 * Runs on the Guardian UI thread and restyles its bottom navigation according to the schema
 * carried by GuardianChangeColorRunnable. Every branch sets the same title and the same two icons
 * through updateBottomNavigation, then recolours the custom_nav view. Schema 2 swaps in a fixed
 * "safe" message and a red background. Any other value uses the call-police message and the
 * primary colour.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Activity

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.symeNix.sunny.shoolini.R
import org.jetbrains.anko.backgroundColor

class GuardianChangeColorUiRunnable(private val parent: GuardianChangeColorRunnable) : Runnable {

    override fun run() {
        val schema = parent.schema
        // Schema 1 and the else branch produce identical output, so schema 0 or 3 looks exactly
        // like 1; only 2 differs.
        when (schema) {
            1 -> {
                val title = parent.guardian.resources.getString(R.string.scared)
                val message = parent.guardian.resources.getString(R.string.call_police)
                val scaredIcon = parent.guardian.resources.getDrawable(android.R.drawable.ic_menu_edit)
                val policeIcon = parent.guardian.resources.getDrawable(R.drawable.police_big)
                parent.guardian.updateBottomNavigation(title, message, scaredIcon, policeIcon)
                val customBottomNav: BottomNavigationView = parent.guardian.findViewById(R.id.custom_nav)
                customBottomNav.backgroundColor = parent.guardian.resources.getColor(R.color.colorPrimary)
            }
            2 -> {
                val title = parent.guardian.resources.getString(R.string.scared)
                // Unlike the other branches, this text is a literal rather than a string resource,
                // so it is not taken from the app's resources.
                val message = "I am safe now"
                val scaredIcon = parent.guardian.resources.getDrawable(android.R.drawable.ic_menu_edit)
                val policeIcon = parent.guardian.resources.getDrawable(R.drawable.police_big)
                parent.guardian.updateBottomNavigation(title, message, scaredIcon, policeIcon)
                val customBottomNav: BottomNavigationView = parent.guardian.findViewById(R.id.custom_nav)
                // Red marks the safe state here, while schema 1 and the else branch use
                // colorPrimary.
                customBottomNav.backgroundColor = parent.guardian.resources.getColor(R.color.red)

            }
            else -> {

                // Same result as schema 1; it covers every schema value other than 1 and 2.
                val title = parent.guardian.resources.getString(R.string.scared)
                val message = parent.guardian.resources.getString(R.string.call_police)
                val scaredIcon = parent.guardian.resources.getDrawable(android.R.drawable.ic_menu_edit)
                val policeIcon = parent.guardian.resources.getDrawable(R.drawable.police_big)
                parent.guardian.updateBottomNavigation(title, message, scaredIcon, policeIcon)
                val customBottomNav: BottomNavigationView = parent.guardian.findViewById(R.id.custom_nav)
                customBottomNav.backgroundColor = parent.guardian.resources.getColor(R.color.colorPrimary)
            }
        }
    }

}
