/*
 * Schedules, repeats and cancels agenda alarms through AlarmManager. Each alarm is a broadcast
 * PendingIntent to AgendaAlarmReceiver that carries all of its settings as extras. schedule packs
 * those settings and sets the alarm. scheduleNext reads the same extras back from a fired intent,
 * moves the next time into the allowed daily window through nextAllowed, and calls schedule again,
 * so a repeating alarm is a chain of single alarms. cancel rebuilds a matching PendingIntent from
 * the id alone.
 */
package com.wellerio.wellerio_pro

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log

object AgendaAlarmScheduler {
  fun schedule(
    context: Context,
    id: Int,
    title: String,
    body: String,
    triggerAt: Long,
    sound: Boolean,
    vibration: Boolean,
    snooze: Boolean = false,
    repeatMinutes: Int = 0,
    windowStart: Int = 8 * 60,
    windowEnd: Int = 20 * 60,
    dataJson: String? = null
  ) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val intent = Intent(context, AgendaAlarmReceiver::class.java).apply {
      putExtra("id", id)
      putExtra("title", title)
      putExtra("body", body)
      putExtra("sound", sound)
      putExtra("vibration", vibration)
      putExtra("snooze", snooze)
      putExtra("repeatMinutes", repeatMinutes)
      putExtra("windowStart", windowStart)
      putExtra("windowEnd", windowEnd)
      dataJson?.let { putExtra("dataJson", it) }
      data = Uri.parse("reviva://agenda/$id/${if (snooze) "snooze" else "alarm"}")
    }

    // Scheduling the same id and URI again reuses this PendingIntent with the new extras, so the
    // new set call replaces the earlier alarm instead of adding a second one.
    val pending = PendingIntent.getBroadcast(
      context,
      id,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    try {
      // Below API 31 no permission check is needed. Without the grant, or if setAlarmClock throws,
      // the alarm falls back to the inexact setAndAllowWhileIdle.
      val canExact =
        Build.VERSION.SDK_INT < 31 || alarmManager.canScheduleExactAlarms()
      if (canExact) {
        alarmManager.setAlarmClock(
          AlarmManager.AlarmClockInfo(triggerAt, pending),
          pending
        )
      } else {
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
      }
    } catch (error: Exception) {
      Log.w("AgendaAlarm", "exact failed: $error")
      alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
    }
  }

  fun scheduleNext(context: Context, intent: Intent) {
    val repeatMinutes = intent.getIntExtra("repeatMinutes", 0)
    // Snooze alarms and non-repeating ones end the chain here.
    if (repeatMinutes <= 0 || intent.getBooleanExtra("snooze", false)) return
    val windowStart = intent.getIntExtra("windowStart", 8 * 60)
    val windowEnd = intent.getIntExtra("windowEnd", 20 * 60)
    // The interval counts from now, not from the earlier trigger. With 30 minutes at 19:45 and a
    // window of 480 to 1200, 20:15 is minute 1215, past 1200, so nextAllowed moves it to 08:00 the
    // next day.
    var next = System.currentTimeMillis() + repeatMinutes * 60_000L
    next = nextAllowed(next, windowStart, windowEnd)
    schedule(
      context,
      intent.getIntExtra("id", 0),
      intent.getStringExtra("title") ?: "Recordatorio",
      intent.getStringExtra("body") ?: "Actividad de REVIVA",
      next,
      intent.getBooleanExtra("sound", true),
      intent.getBooleanExtra("vibration", true),
      false,
      repeatMinutes,
      windowStart,
      windowEnd,
      intent.getStringExtra("dataJson")
    )
  }

  // Ajusta el instante a la ventana permitida (minutos del día); fuera de ella pasa al inicio de la ventana.
  private fun nextAllowed(at: Long, windowStart: Int, windowEnd: Int): Long {
    val calendar = java.util.Calendar.getInstance().apply { timeInMillis = at }
    val minutes = calendar.get(java.util.Calendar.HOUR_OF_DAY) * 60 +
      calendar.get(java.util.Calendar.MINUTE)
    // The window end is inclusive: 20:00 with windowEnd 1200 stays as it is, while 06:30 with
    // windowStart 480 moves to 08:00 the same day.
    return when {
      minutes < windowStart -> {
        calendar.set(java.util.Calendar.HOUR_OF_DAY, windowStart / 60)
        calendar.set(java.util.Calendar.MINUTE, windowStart % 60)
        calendar.set(java.util.Calendar.SECOND, 0)
        calendar.set(java.util.Calendar.MILLISECOND, 0)
        calendar.timeInMillis
      }
      minutes > windowEnd -> {
        calendar.add(java.util.Calendar.DATE, 1)
        calendar.set(java.util.Calendar.HOUR_OF_DAY, windowStart / 60)
        calendar.set(java.util.Calendar.MINUTE, windowStart % 60)
        calendar.set(java.util.Calendar.SECOND, 0)
        calendar.set(java.util.Calendar.MILLISECOND, 0)
        calendar.timeInMillis
      }
      else -> calendar.timeInMillis
    }
  }

  fun cancel(context: Context, id: Int) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val intent = Intent(context, AgendaAlarmReceiver::class.java).apply {
      // Only the URI is needed to match, and this one matches the alarm scheduled with snooze =
      // false, not a snooze.
      data = Uri.parse("reviva://agenda/$id/alarm")
    }
    val pending = PendingIntent.getBroadcast(
      context,
      id,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    alarmManager.cancel(pending)
    // Besides removing the alarm, this also invalidates the PendingIntent itself.
    pending.cancel()
  }
}
