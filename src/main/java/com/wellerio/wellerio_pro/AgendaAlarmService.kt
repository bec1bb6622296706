/*
 * Rings an agenda alarm as a foreground service. Each ringing start posts an ongoing full-screen
 * notification, opens AlarmActivity, loops the alarm sound and a vibration pattern, and arms a
 * two-minute timer that ends it all. Intents with ACTION_STOP or ACTION_SNOOZE take other paths:
 * stop cancels the scheduled alarm, snooze schedules a new one five minutes ahead, and both then
 * tear down through stopAlarm. The player, vibrator, alarm id, title and body stay in fields
 * across starts, so a stop, a snooze or the timer acts on the latest alarm.
 */
package com.wellerio.wellerio_pro

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat

import org.json.JSONObject

class AgendaAlarmService : Service() {
  companion object {
    private const val CHANNEL = "agenda_alarm_loop"
    private const val NOTIFICATION_ID = 7000
    const val ACTION_STOP = "com.wellerio.wellerio_pro.STOP_AGENDA_ALARM"

    const val ACTION_SNOOZE = "com.wellerio.wellerio_pro.SNOOZE_AGENDA_ALARM"
    /**
     * Maps any id into 7000 to 7999 for the foreground notification: 1234 gives 7234, -5 gives
     * 7005, and ids 5 and 1005 both give 7005.
     */
    fun notificationId(id: Int) = NOTIFICATION_ID + kotlin.math.abs(id % 1000)
  }

  private var player: MediaPlayer? = null
  private var vibrator: Vibrator? = null
  private var alarmId = 0
  private var title = "Recordatorio"
  private var body = ""
  private val stopHandler = Handler(Looper.getMainLooper())
  /**
   * Runs stopAlarm on the main looper when the two-minute limit runs out.
   */
  private val stopRunnable = Runnable { stopAlarm() }


  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent does nothing, and START_NOT_STICKY keeps a killed service from being
    // restarted.
    if (intent == null) return START_NOT_STICKY

    // The current id is the default, so a stop or snooze intent without an id still acts on the
    // alarm now ringing.
    alarmId = intent.getIntExtra("id", alarmId)
    if (intent.action == ACTION_STOP) {
      AgendaAlarmScheduler.cancel(this, alarmId)
      stopAlarm()
      return START_NOT_STICKY
    }

    if (intent.action == ACTION_SNOOZE) {
      val at = System.currentTimeMillis() + 5 * 60_000L
      // The snooze keeps the title, body, sound and vibration that the sender passes on, else
      // those of the last alarm. snooze = true gives the snooze its own URI and keeps it out of
      // the repeat chain.
      AgendaAlarmScheduler.schedule(
        this, alarmId, intent.getStringExtra("title") ?: title, intent.getStringExtra("body") ?: body,
        at, intent.getBooleanExtra("sound", true), intent.getBooleanExtra("vibration", true), true
      )
      stopAlarm()
      return START_NOT_STICKY
    }


    // A ringing start resets every field and uses 0 as the id default, unlike the action branches
    // above.
    alarmId = intent.getIntExtra("id", 0)
    title = intent.getStringExtra("title") ?: "Recordatorio"
    body = intent.getStringExtra("body") ?: "Evento de REVIVA"
    val useSound = intent.getBooleanExtra("sound", true)
    val useVibration = intent.getBooleanExtra("vibration", true)

    val dataJson = intent.getStringExtra("dataJson")
    // On API 26 and above the channel has to exist before the notification that names it is
    // posted.
    createChannel()

    val fullIntent = Intent(this, AlarmActivity::class.java).apply {
      putExtra("title", title)
      putExtra("body", body)
      putExtra("id", alarmId)
      dataJson?.let { putExtra("dataJson", it) }
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
    val fullPending = PendingIntent.getActivity(
      this,
      alarmId,
      fullIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // A null, empty or malformed dataJson parses to null, so conversationId is 0 and no chat
    // action is added. A missing key also gives 0.
    val parsed = runCatching { JSONObject(dataJson ?: "") }.getOrNull()
    val conversationId = parsed?.optInt("conversation_id", 0) ?: 0
    val pendingChatIntent = Intent(this, MainActivity::class.java).apply {
      putExtra("open_conversation_id", conversationId)
      putExtra("open_project_id", parsed?.optInt("project_id", 0) ?: 0)
      putExtra("open_activity_id", parsed?.optString("activity_id", "") ?: "")
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
    // Request codes are offset by kind: id 5 uses 5 for the full screen, 100005 for stop, 200005
    // for snooze and 300005 for the chat.
    val pendingChat = PendingIntent.getActivity(this, alarmId + 300000, pendingChatIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    val stopPending = PendingIntent.getBroadcast(
      this,
      alarmId + 100000,
      Intent(this, AgendaAlarmActionReceiver::class.java).apply {
        action = ACTION_STOP
        putExtra("id", alarmId)
      },
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // The snooze intent carries this alarm's title, body, sound and vibration settings so the
    // snoozed alarm repeats them.
    val snoozePending = PendingIntent.getBroadcast(
      this,
      alarmId + 200000,
      Intent(this, AgendaAlarmActionReceiver::class.java).apply {
        action = ACTION_SNOOZE
        putExtra("id", alarmId)
        putExtra("title", title)
        putExtra("body", body)
        putExtra("sound", useSound)
        putExtra("vibration", useVibration)
      },
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    val builder = NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
      .setContentText(body)
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(false)
      .setFullScreenIntent(fullPending, true)
      .setContentIntent(if (conversationId > 0) pendingChat else fullPending)
      .addAction(0, "Detener", stopPending)
      .addAction(0, "Posponer 5 min", snoozePending)
    if (conversationId > 0) builder.addAction(0, "Ir al chat", pendingChat)

    val notification = builder.build()

    // From API 29 a foreground type is passed, here media playback for the looping sound.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
        notificationId(alarmId),
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
      )
    } else {
      startForeground(notificationId(alarmId), notification)
    }

    try {
      startActivity(
        Intent(this, AlarmActivity::class.java).apply {
          putExtra("title", title)
          putExtra("body", body)
          putExtra("id", alarmId)
          putExtra("sound", useSound)
          putExtra("vibration", useVibration)
          dataJson?.let { putExtra("dataJson", it) }
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
      )
    } catch (_: Exception) {
      // La notificación full-screen también abre la alarma si se bloquea la Activity directa.
    }

    if (useSound) playAlarm()
    if (useVibration) startVibration()

    // Detiene la alarma automáticamente tras 2 minutos.
    stopHandler.removeCallbacks(stopRunnable)
    // The removal just before restarts the two-minute count for a new alarm, so a timer armed by
    // an earlier alarm cannot cut this one short.
    stopHandler.postDelayed(stopRunnable, 120_000)
    return START_NOT_STICKY
  }

  private fun createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channel = NotificationChannel(
      CHANNEL,
      "Alarma de Agenda",
      NotificationManager.IMPORTANCE_HIGH
    ).apply {
      description = "Recordatorios con alarma en bucle"
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      // The channel itself is silent and does not vibrate, because the service plays its own
      // looping sound and vibration. High importance lets the notification appear as heads-up.
      setSound(
        null,
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()
      )
      enableVibration(false)
    }
    manager.createNotificationChannel(channel)
  }

  private fun playAlarm() {
    try {
      // create() returns null when the resource cannot be prepared; the alarm then continues with
      // no sound. A player still looping from an earlier alarm is released first.
      player?.release()
      player = MediaPlayer.create(this, R.raw.reviva_alarma)?.apply {
        isLooping = true
        setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        )
        start()
      }
    } catch (_: Exception) {}
  }

  private fun startVibration() {
    vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
    } else {
      @Suppress("DEPRECATION") getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The pattern is no delay, 900 ms on and 500 ms off. Repeat index 0 loops it until cancel is
      // called.
      vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 900, 500), 0))
    } else {
      @Suppress("DEPRECATION") vibrator?.vibrate(longArrayOf(0, 900, 500), 0)
    }
  }

  /**
   * Tears down in order: the timer, the sound, the vibration, the notification, then foreground
   * state and the service itself. The player and vibrator steps skip fields that are already null.
   */
  private fun stopAlarm() {
    stopHandler.removeCallbacks(stopRunnable)
    try { player?.stop(); player?.release() } catch (_: Exception) {}
    player = null
    vibrator?.cancel()
    vibrator = null
    try {
      val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      manager.cancel(notificationId(alarmId))
    } catch (_: Exception) {}
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  /**
   * Repeats the sound and vibration cleanup for a destroy that does not pass through stopAlarm,
   * such as stopService called from AlarmActivity.
   */
  override fun onDestroy() {
    stopHandler.removeCallbacks(stopRunnable)
    try { player?.stop(); player?.release() } catch (_: Exception) {}
    player = null
    vibrator?.cancel()
    vibrator = null
    super.onDestroy()
  }
}
