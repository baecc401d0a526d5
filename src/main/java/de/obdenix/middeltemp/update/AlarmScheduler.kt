/*
 * Schedules and cancels a repeating alarm that sends an "AUTO_UPDATE" broadcast to
 * MiddelTempWidget every ten minutes. Both methods build an equal PendingIntent from the same
 * action, component and requestCode, so cancel reaches the alarm that schedule registered.
 */
package de.obdenix.middeltemp.update

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import de.obdenix.middeltemp.MiddelTempWidget
import java.util.Calendar

class AlarmScheduler(private val context: Context) {
    private var requestCode = 0
    /**
     * 600000 ms, used both as the delay before the first alarm and as the repeat period.
     */
    private val intervalMillis = 10 * 60 * 1000

     fun schedule() {
        val calendar: Calendar = Calendar.getInstance()
        calendar.add(Calendar.MILLISECOND, intervalMillis)

        val alarmIntent = Intent("AUTO_UPDATE")
        alarmIntent.setClass(context, MiddelTempWidget::class.java)
        val pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC does not wake the device, and the inexact mode lets the system batch firings.
        alarmManager.setInexactRepeating(AlarmManager.RTC,  calendar.timeInMillis, intervalMillis.toLong(), pendingIntent)
    }

    fun cancel() {
        val alarmIntent = Intent("AUTO_UPDATE")
        // Must match the scheduled intent (including its component) for the alarm to be cancelled
        alarmIntent.setClass(context, MiddelTempWidget::class.java)
        val pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent,
            PendingIntent.FLAG_CANCEL_CURRENT)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }
}
