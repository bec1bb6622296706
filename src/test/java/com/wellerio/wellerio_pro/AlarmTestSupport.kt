package com.wellerio.wellerio_pro

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.Shadows.shadowOf

// Android's part in the tests and the start: it fires alarms, runs started services and opens
// started activities, as the host does.

val app: Application get() = RuntimeEnvironment.getApplication()

fun alarms(): ShadowAlarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))

fun ShadowAlarmManager.ScheduledAlarm.intent(): Intent = shadowOf(operation).savedIntent

fun alarmsOf(id: Int, kind: String) =
  alarms().scheduledAlarms.filter { it.intent().data.toString() == "reviva://agenda/$id/$kind" }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Schedules an alarm a minute on, lets it go off and returns the service start it asked for. */
fun goOff(
  id: Int,
  title: String = "Reunión",
  body: String = "Revisar la agenda",
  dataJson: String? = null,
  sound: Boolean = true,
  vibration: Boolean = true,
  snooze: Boolean = false,
  repeatMinutes: Int = 0
): Intent? {
  val at = System.currentTimeMillis() + 60_000
  AgendaAlarmScheduler.schedule(
    app, id, title, body, at, sound, vibration, snooze, repeatMinutes, 0, 1439, dataJson
  )
  alarms().fireAlarm(alarmsOf(id, if (snooze) "snooze" else "alarm").single())
  idle()
  return shadowOf(app).nextStartedService
}

/**
 * Runs the service that the alarm started; the host can play the app's raw tone, given ten minutes
 * long, as a short looping one keeps Robolectric's looper busy through the two minutes of ringing.
 */
fun ring(intent: Intent?): ServiceController<AgendaAlarmService> {
  ShadowMediaPlayer.addMediaInfo(
    DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.reviva_alarma}"),
    ShadowMediaPlayer.MediaInfo(600_000, 0)
  )
  return Robolectric.buildService(AgendaAlarmService::class.java, intent).create().startCommand(0, 1)
}

fun <T : Activity> open(type: Class<T>, intent: Intent?): T =
  Robolectric.buildActivity(type, intent).setup().get()

/** The text views on the activity's screen, below the action bar, in layout order. */
fun Activity.textViews(): List<TextView> {
  fun walk(view: View): List<TextView> = when (view) {
    is TextView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
    else -> emptyList()
  }
  return walk(findViewById<View>(android.R.id.content)!!)
}

fun Activity.screenTexts() = textViews().map { it.text.toString() }

fun Activity.click(label: String) {
  textViews().single { it.text.toString() == label }.performClick()
  idle()
}
