/*
 * Fires agenda alarms through the test helpers and checks what AgendaAlarmReceiver passes on: the
 * service start keeps the alarm's extras, a repeating alarm is armed again, and a fired snooze
 * arms nothing.
 */
package com.wellerio.wellerio_pro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgendaAlarmReceiverTest {
  @Test fun alarmStartsTheServiceAndRearmsOnlyARepeat() {
    val before = System.currentTimeMillis()
    val started = goOff(5, title = "Tomar agua", repeatMinutes = 30)!!

    assertEquals(AgendaAlarmService::class.java.name, started.component!!.className)
    assertEquals("Tomar agua", started.getStringExtra("title"))
    assertEquals("Revisar la agenda", started.getStringExtra("body"))
    val next = alarmsOf(5, "alarm").single()
    // This is only a lower bound, because before is read ahead of scheduling and the next time is
    // counted from the firing.
    assertTrue(next.triggerAtTime >= before + 30 * 60_000L)
    assertEquals(30, next.intent().getIntExtra("repeatMinutes", 0))

    val snoozed = goOff(6, snooze = true, repeatMinutes = 30)!!
    assertEquals(6, snoozed.getIntExtra("id", 0))
    // The list still holds only the repeat of id 5, so the snooze armed nothing even though it
    // carried repeatMinutes 30.
    assertEquals(listOf(next), alarms().scheduledAlarms)
  }
}
