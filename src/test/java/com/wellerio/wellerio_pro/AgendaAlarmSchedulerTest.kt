package com.wellerio.wellerio_pro

import android.app.AlarmManager
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AgendaAlarmSchedulerTest {
  private val zone = TimeZone.getDefault()

  /**
   * The default zone is shared by the whole JVM, so the change made in the last test is undone
   * after every test.
   */
  @After fun restoreZone() = TimeZone.setDefault(zone)

  /**
   * The trigger is fixed at 1_000_000 ms, with sound on and vibration off; the trailing arguments
   * keep their defaults.
   */
  private fun schedule(id: Int, title: String, snooze: Boolean = false) =
    AgendaAlarmScheduler.schedule(app, id, title, "", 1_000_000, true, false, snooze)

  @Test fun schedulesOneExactAlarmClockPerIdAndKind() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    schedule(1, "primera")
    // Because the id and kind are the same, this call replaces the first one, so one alarm titled
    // segunda remains.
    schedule(1, "segunda")
    schedule(1, "pospuesta", snooze = true)

    val alarm = alarmsOf(1, "alarm").single()
    assertEquals(1_000_000L, alarm.alarmClockInfo!!.triggerTime)
    assertEquals("segunda", alarm.intent().getStringExtra("title"))
    assertEquals(AgendaAlarmReceiver::class.java.name, alarm.intent().component!!.className)
    assertEquals(1, alarmsOf(1, "snooze").size)
  }

  @Test fun fallsBackToAnInexactAlarmWithoutTheExactGrant() {
    // Unlike the test above, this test grants no exact-alarm permission.
    schedule(2, "inexacta")

    val alarm = alarmsOf(2, "alarm").single()
    assertNull(alarm.alarmClockInfo)
    assertTrue(alarm.allowWhileIdle)
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
  }

  @Test fun cancelRemovesTheAlarmAndLeavesItsSnooze() {
    schedule(3, "alarma")
    schedule(3, "pospuesta", snooze = true)

    AgendaAlarmScheduler.cancel(app, 3)

    assertEquals(0, alarmsOf(3, "alarm").size)
    assertEquals(1, alarmsOf(3, "snooze").size)
  }

  @Test fun scheduleNextKeepsTheRepeatInsideTheWindow() {
    // A zone in which now + 30 minutes falls at 12:00:10, minute 720 of the day.
    val next = System.currentTimeMillis() + 30 * 60_000L
    val day = 86_400_000L
    // The offset puts next at 12:00:10 local time, because local time of day is (next + offset)
    // mod day. For example, a next time of 09:30:00 UTC gives an offset of 2:30:10. An offset over
    // half a day is taken as negative, so 20h becomes −4h.
    val offset = Math.floorMod(12 * 3_600_000L + 10_000 - next, day)
    TimeZone.setDefault(SimpleTimeZone((if (offset > day / 2) offset - day else offset).toInt(), "T"))
    val format = SimpleDateFormat("d HH:mm")
    // The format is built after the zone change, so today and tomorrow are day numbers in that
    // zone.
    val today = format.format(next).substringBefore(' ')
    val tomorrow = format.format(next + day).substringBefore(' ')
    fun armed(id: Int, repeatMinutes: Int, windowStart: Int, windowEnd: Int): String? {
      AgendaAlarmScheduler.scheduleNext(
        app,
        Intent().putExtra("id", id).putExtra("repeatMinutes", repeatMinutes)
          .putExtra("windowStart", windowStart).putExtra("windowEnd", windowEnd)
      )
      return alarmsOf(id, "alarm").singleOrNull()?.let { format.format(it.triggerAtTime) }
    }

    // Minute 720 falls before the 13:00 start, so the alarm moves to today's start.
    assertEquals("$today 13:00", armed(10, 30, 13 * 60, 20 * 60))
    // The window ends at 719, which is already past, so the alarm moves to tomorrow's start.
    assertEquals("$tomorrow 08:00", armed(11, 30, 8 * 60, 12 * 60 - 1))
    // An end of 720 is inclusive and keeps 12:00; the ten extra seconds don't show in HH:mm.
    assertEquals("$today 12:00", armed(12, 30, 8 * 60, 12 * 60))
    // With repeatMinutes 0, nothing is armed.
    assertNull(armed(13, 0, 0, 1439))
  }
}
