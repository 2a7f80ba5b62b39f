// Stand-in for Firebase Remote Config (FirebaseRemoteConfig, FirebaseRemoteConfigSettings, FirebaseRemoteConfigInfo):
// no Firebase server reaches this machine, so fetch completes with nothing new and values come from the defaults
// XML given to setDefaults.
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()
    private var settings = FirebaseRemoteConfigSettings.Builder().build()

    val info get() = FirebaseRemoteConfigInfo(settings)

    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {
        this.settings = settings
    }

    // <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>
    fun setDefaults(resourceId: Int) {
        val parser = ActivityThread.currentApplication().resources.getXml(resourceId)
        var tag: String? = null
        var key = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> tag = null
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text.trim() else if (tag == "value") defaults[key] = parser.text
            }
        }
        parser.close()
    }

    /**
     * cacheExpirationSeconds is ignored here. Firebase instead skips the network fetch while its
     * cached values are younger than that many seconds.
     */
    fun fetch(cacheExpirationSeconds: Long): Task<Void> = Tasks.forResult<Void>(null)

    /**
     * This always gives false. Firebase gives true when a fetched config was made active.
     */
    fun activateFetched() = false

    fun getBoolean(key: String) = defaults[key]?.trim()?.matches(Regex("(?i)1|true|t|yes|y|on")) == true

    companion object {
        private val instance = FirebaseRemoteConfig()
        @JvmStatic fun getInstance() = instance
    }
}

class FirebaseRemoteConfigInfo(val configSettings: FirebaseRemoteConfigSettings)

class FirebaseRemoteConfigSettings private constructor(val isDeveloperModeEnabled: Boolean) {
    class Builder {
        private var developerMode = false
        fun setDeveloperModeEnabled(enabled: Boolean) = apply { developerMode = enabled }
        fun build() = FirebaseRemoteConfigSettings(developerMode)
    }
}
