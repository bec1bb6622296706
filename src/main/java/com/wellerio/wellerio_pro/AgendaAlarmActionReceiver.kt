package com.wellerio.wellerio_pro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AgendaAlarmActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Stop and snooze reach the ringing service, which is already in the foreground.
    context.startService(
      Intent(context, AgendaAlarmService::class.java).apply {
        action = intent.action
        putExtras(intent)
      }
    )
  }
}
