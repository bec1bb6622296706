/*
 * Drives AlarmActivity and MainActivity with the intents an alarm produces, clicking buttons by
 * their label text. Each button click asks for an AgendaAlarmService start. The tests feed that
 * start back into the running service as startId 2, then check the alarms, notifications and
 * stops. The chat tests also follow the hand-off to MainActivity, both from the screen and from
 * the notification action.
 */
package com.wellerio.wellerio_pro

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AlarmActivityTest {
  /** Counts the stopService calls for the ringing service since the last count. */
  private fun stops() = generateSequence { shadowOf(app).nextStoppedService }
    .count { it.component!!.className == AgendaAlarmService::class.java.name }

  @Test fun showsEachAlarmThatReachesTheScreenWithoutAChatButtonWhenThereIsNoConversation() {
    ring(goOff(20))
    // The screen is built from the intent the service started, as the host would open it.
    val screen = Robolectric.buildActivity(AlarmActivity::class.java, shadowOf(app).nextStartedActivity).setup()

    // No dataJson was given, so no IR AL CHAT label appears.
    assertEquals(
      listOf("ALARMA", "Reunión", "Revisar la agenda", "DETENER", "POSPONER 5 MINUTOS"),
      screen.get().screenTexts()
    )

    ring(goOff(25, title = "Llamar", body = "Cliente"))
    val next = shadowOf(app).nextStartedActivity
    // Android recreates an activity with the intent that it last set; Robolectric's controller
    // recreates it with the controller's own.
    ReflectionHelpers.setField(screen, "intent", next)
    screen.newIntent(next)
    idle()
    assertEquals(listOf("ALARMA", "Llamar", "Cliente"), screen.get().screenTexts().take(3))
    screen.get().click("DETENER")
    // The stop goes to the alarm now shown, id 25, and not to the first one, id 20.
    assertEquals(25, shadowOf(app).nextStartedService.getIntExtra("id", 0))
  }

  @Test fun stopEndsTheRingingAndCancelsTheAlarm() {
    val service = ring(goOff(21, repeatMinutes = 30))
    open(AlarmActivity::class.java, shadowOf(app).nextStartedActivity).click("DETENER")

    // The click only queues a service start; running that start as startId 2 is what stops the
    // ringing service.
    service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)

    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    // The repeat armed when alarm 21 went off is cancelled too.
    assertEquals(0, alarmsOf(21, "alarm").size)
    assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
  }

  @Test fun snoozeArmsTheSameAlarmFiveMinutesOnAndEndsTheRinging() {
    val before = System.currentTimeMillis()
    val service = ring(goOff(22, title = "Llamar", sound = false))
    open(AlarmActivity::class.java, shadowOf(app).nextStartedActivity).click("POSPONER 5 MINUTOS")

    service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)

    val snooze = alarmsOf(22, "snooze").single()
    // The range is five to six minutes after before, which leaves a minute for the time the test
    // itself takes.
    assertTrue(snooze.triggerAtTime - before in 5 * 60_000L..6 * 60_000L)
    assertEquals("Llamar", snooze.intent().getStringExtra("title"))
    // The extra is read with a default of true, so the check passes only if the snooze really
    // carries sound false.
    assertEquals(false, snooze.intent().getBooleanExtra("sound", true))
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
  }

  @Test fun chatButtonOpensTheConversationInMainActivity() {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    assertEquals(listOf("No hay ningún chat que abrir"), main.get().screenTexts())

    val ringing = ring(goOff(23, dataJson = """{"conversation_id":12,"project_id":3,"activity_id":"a-9"}"""))
    open(AlarmActivity::class.java, shadowOf(app).nextStartedActivity).click("IR AL CHAT")
    ringing.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    assertTrue(shadowOf(ringing.get()).isStoppedBySelf)
    val chat = open(MainActivity::class.java, shadowOf(app).nextStartedActivity)
    assertEquals(listOf("Chat: conversación 12\nProyecto: 3\nActividad: a-9"), chat.screenTexts())
    // So far there have been two stopService calls for the ringing service, and one of them comes
    // from MainActivity.openConversation.
    assertEquals(2, stops())

    // The notification's chat action reaches the running MainActivity as a new intent.
    val service = ring(goOff(24, dataJson = """{"conversation_id":40,"project_id":7}""")).get()
    val action = shadowOf(service).lastForegroundNotification.actions.single { it.title == "Ir al chat" }
    // savedIntent is what the action's PendingIntent would deliver; since MainActivity is already
    // running, it arrives through onNewIntent.
    main.newIntent(shadowOf(action.actionIntent).savedIntent)
    // The data has no activity_id, so the last line ends empty.
    assertEquals(listOf("Chat: conversación 40\nProyecto: 7\nActividad: "), main.get().screenTexts())
    // stops() counts only the calls since it last ran, so this single call comes from
    // openConversation on the new intent.
    assertEquals(1, stops())
  }
}
