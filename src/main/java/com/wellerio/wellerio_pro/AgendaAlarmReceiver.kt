package com.wellerio.wellerio_pro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class AgendaAlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val serviceIntent = Intent(context, AgendaAlarmService::class.java).apply {
      putExtras(intent)
    }
    // From O a service started in the background must be a foreground one; the service calls
    // startForeground as soon as it rings.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(serviceIntent)
    } else {
      context.startService(serviceIntent)
    }
    AgendaAlarmScheduler.scheduleNext(context, intent)
  }
}
