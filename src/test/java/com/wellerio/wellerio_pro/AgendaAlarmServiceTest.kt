/*
 * Runs AgendaAlarmService on alarms fired by the test helpers. It checks the foreground
 * notification and its actions, the alarm screen the service starts, the looping tone and the
 * vibration. Advancing the main looper two minutes checks that a ring nobody answers ends by
 * itself and clears everything. A malformed dataJson with sound and vibration off gives the quiet
 * case with no chat action.
 */
package com.wellerio.wellerio_pro

import android.app.Notification
import android.app.NotificationManager
import android.media.MediaPlayer
import android.os.Vibrator
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class AgendaAlarmServiceTest {
  private var player: MediaPlayer? = null
  private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
  private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))

  /**
   * Every MediaPlayer the service creates replaces player, so player is the newest one, or null if
   * none was made.
   */
  @Before fun watchThePlayer() = ShadowMediaPlayer.setCreateListener { created, _ -> player = created }

  @Test fun ringsInTheForegroundUntilTwoMinutesPass() {
    val ringing = ring(goOff(-7, dataJson = """{"conversation_id":12}"""))
    val service = ringing.get()

    val shadow = shadowOf(service)
    assertEquals(7007, shadow.lastForegroundNotificationId)
    val notification = shadow.lastForegroundNotification
    assertEquals("agenda_alarm_loop", notification.channelId)
    assertNotNull(notifications.getNotificationChannel("agenda_alarm_loop"))
    assertEquals("Reunión", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Revisar la agenda", notification.extras.getString(Notification.EXTRA_TEXT))
    assertNotNull(notification.fullScreenIntent)
    assertEquals(
      listOf("Detener", "Posponer 5 min", "Ir al chat"),
      notification.actions.map { it.title.toString() }
    )
    assertEquals(AlarmActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    assertTrue(player!!.isPlaying && player!!.isLooping)
    assertTrue(vibrator.isVibrating)
    // A repeat index of 0 makes the vibration pattern loop from its start.
    assertEquals(0, vibrator.repeat)

    // The alarm rings again in the same service, and its new tone takes the place of the first.
    val first = player
    // startId 2 delivers a second firing of the same id to the service that is already running.
    ringing.withIntent(goOff(-7)).startCommand(0, 2)
    // END means the first player was released, not just paused.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
    assertTrue(player!!.isPlaying)

    // The tone registered by ring lasts ten minutes, so only the service's own two-minute limit
    // can end the ringing here.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))

    assertTrue(shadow.isStoppedBySelf)
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    assertFalse(vibrator.isVibrating)
    assertEquals(0, shadowOf(notifications).allNotifications.size)
  }

  @Test fun ringsSilentlyWithoutAChatForAMalformedDataJson() {
    // The dataJson cannot be parsed, so no conversation id is read and the chat action is left
    // out.
    val service = ring(goOff(8, dataJson = "{conversation_id", sound = false, vibration = false)).get()

    val actions = shadowOf(service).lastForegroundNotification.actions.map { it.title.toString() }
    assertEquals(listOf("Detener", "Posponer 5 min"), actions)
    assertNull(player)
    assertFalse(vibrator.isVibrating)
  }
}
