package com.wellerio.wellerio_pro

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

class MainActivity : Activity() {
  private lateinit var info: TextView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    info = TextView(this).apply {
      textSize = 18f
      gravity = Gravity.CENTER
      setPadding(48, 48, 48, 48)
    }
    setContentView(info)
    openConversation(intent)
  }

  // Opened single-top from an alarm, a running instance gets the chat to open here.
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    openConversation(intent)
  }

  private fun openConversation(intent: Intent) {
    val conversationId = intent.getIntExtra("open_conversation_id", 0)
    if (conversationId <= 0) {
      info.text = "No hay ningún chat que abrir"
      return
    }
    // The notification's chat action opens this screen directly, so the ringing ends here.
    stopService(Intent(this, AgendaAlarmService::class.java))
    info.text = "Chat: conversación $conversationId\n" +
      "Proyecto: ${intent.getIntExtra("open_project_id", 0)}\n" +
      "Actividad: ${intent.getStringExtra("open_activity_id") ?: ""}"
  }
}
