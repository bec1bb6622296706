/*
 * Shows the ringing alarm as a full screen that can appear over the lock screen and wake the
 * display. It shows the title and body with buttons to stop or snooze, plus a chat button when the
 * data names a conversation. Each button sends a broadcast to AgendaAlarmActionReceiver with the
 * service's action names and the alarm id, then closes the screen. Stop and chat also stop
 * AgendaAlarmService directly.
 */
package com.wellerio.wellerio_pro

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONObject

class AlarmActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // From API 27 the activity methods show it over the lock screen and turn the screen on; older
    // versions use window flags instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }
    // The screen stays on for as long as this activity is shown.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    val title = intent.getStringExtra("title") ?: "Recordatorio"
    val body = intent.getStringExtra("body") ?: "Evento de REVIVA"
    val alarmId = intent.getIntExtra("id", 0)
    // The sound and vibration settings are read only to pass on with a snooze, so the snoozed
    // alarm keeps them.
    val useSound = intent.getBooleanExtra("sound", true)
    val useVibration = intent.getBooleanExtra("vibration", true)

    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(48, 48, 48, 48)
      setBackgroundColor(0xFF070B14.toInt())
    }

    root.addView(
      TextView(this).apply {
        text = "ALARMA"
        textSize = 13f
        setTextColor(0xFF2DE1C2.toInt())
        gravity = Gravity.CENTER
      }
    )
    root.addView(
      TextView(this).apply {
        text = title
        textSize = 30f
        setTextColor(0xFFFFFFFF.toInt())
        gravity = Gravity.CENTER
        setPadding(0, 24, 0, 12)
      }
    )
    root.addView(
      TextView(this).apply {
        text = body
        textSize = 16f
        setTextColor(0xFFB8C5D8.toInt())
        gravity = Gravity.CENTER
      }
    )


    val dataJson = intent.getStringExtra("dataJson")
    // A missing or malformed dataJson yields null and a conversationId of 0, which hides the chat
    // button.
    val parsed = runCatching { JSONObject(dataJson ?: "") }.getOrNull()
    val conversationId = parsed?.optInt("conversation_id", 0) ?: 0
    if (conversationId > 0) {
      root.addView(
        Button(this).apply {
          text = "IR AL CHAT"
          setOnClickListener {
            sendBroadcast(
              Intent(this@AlarmActivity, AgendaAlarmActionReceiver::class.java).apply {
                action = AgendaAlarmService.ACTION_STOP
                putExtra("id", alarmId)
              }
            )
            // The service is also stopped directly, and its onDestroy ends the sound and
            // vibration.
            stopService(Intent(this@AlarmActivity, AgendaAlarmService::class.java))
            startActivity(Intent(this@AlarmActivity, MainActivity::class.java).apply {
              putExtra("open_conversation_id", conversationId)
              // The project and activity ids default to 0 and an empty string when the data lacks
              // them.
              putExtra("open_project_id", parsed?.optInt("project_id", 0) ?: 0)
              putExtra("open_activity_id", parsed?.optString("activity_id", "") ?: "")
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            })
            finish()
          }
        }
      )
    }

    root.addView(
      Button(this).apply {
        text = "DETENER"
        setOnClickListener {
          sendBroadcast(
            Intent(this@AlarmActivity, AgendaAlarmActionReceiver::class.java).apply {
              action = AgendaAlarmService.ACTION_STOP
              putExtra("id", alarmId)
            }
          )
          stopService(Intent(this@AlarmActivity, AgendaAlarmService::class.java))
          finish()
        }
      }
    )
    root.addView(
      Button(this).apply {
        text = "POSPONER 5 MINUTOS"
        // Nothing is stopped here: the service's ACTION_SNOOZE branch schedules the new alarm and
        // then calls stopAlarm.
        setOnClickListener {
          sendBroadcast(
            Intent(this@AlarmActivity, AgendaAlarmActionReceiver::class.java).apply {
              action = AgendaAlarmService.ACTION_SNOOZE
              putExtra("id", alarmId)
              putExtra("title", title)
              putExtra("body", body)
              putExtra("sound", useSound)
              putExtra("vibration", useVibration)
            }
          )
          finish()
        }
      }
    )

    setContentView(root)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // A later alarm reaches the open screen here; recreate() builds the views again from it, so
    // they and the buttons carry its title, body and id.
    setIntent(intent)
    recreate()
  }
}
