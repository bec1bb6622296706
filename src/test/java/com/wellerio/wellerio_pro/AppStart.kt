package com.wellerio.wellerio_pro

import android.app.Notification
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, not a test: Robolectric hosts the app here as Android would. It opens the
 * launcher activity, schedules one alarm a minute on, lets it go off and prints what a person
 * sees. Run by name from the README; -Dalarm.title, -Dalarm.body and -Dalarm.dataJson set it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test fun start() {
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      .setClass(app, MainActivity::class.java)
    val main = open(MainActivity::class.java, launcher)
    println("App: ${main.screenTexts()}")

    val service = ring(
      goOff(
        1,
        System.getProperty("alarm.title", "Recordatorio"),
        System.getProperty("alarm.body", "Evento de la agenda"),
        System.getProperty("alarm.dataJson")
      )
    ).get()
    val notification = shadowOf(service).lastForegroundNotification
    println("Notificación: ${notification.extras.getString(Notification.EXTRA_TITLE)}")
    println("  ${notification.extras.getString(Notification.EXTRA_TEXT)}")
    println("  Acciones: ${notification.actions.map { it.title }}")

    val screen = open(AlarmActivity::class.java, shadowOf(app).nextStartedActivity)
    println("Pantalla: ${screen.screenTexts()}")
  }
}
