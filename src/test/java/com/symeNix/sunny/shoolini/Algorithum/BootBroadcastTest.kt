/*
 * Checks that both the boot broadcast and the creation of Register_Service leave exactly one
 * repeating wake-up alarm. That alarm must fire OneTime every 15 minutes.
 */
package com.symeNix.sunny.shoolini.Algorithum

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootBroadcastTest {
    @Test
    fun bootAndRegisterServiceArmOneQuarterHourAlarmToOneTime() {
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The count of one also checks the second call: arming again must replace the earlier
        // alarm, not add a second one.
        val armed = {
            assertEquals(1, alarms.scheduledAlarms.size)
            val alarm = alarms.scheduledAlarms[0]
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
            assertEquals(15 * 60000L, alarm.intervalMs)
            assertEquals(OneTime::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The boot receiver runs on the main looper, so the looper must go idle before the alarms
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        armed()
        // Only creating the service is enough to arm the alarm, with no start command needed.
        Robolectric.buildService(Register_Service::class.java).create()
        armed()
    }
}
