/*
 * Keeps a foreground service with an ongoing notification running while Ble.busy() is true.
 * Callers invoke update after each change. It reads the one registered instance and then does one
 * of three things: it requests a start when busy with no instance, stops the instance when no
 * longer busy, or otherwise reposts the notification with fresh text. onCreate registers the
 * instance and enters the foreground, and onDestroy clears it. When the app's task is removed,
 * Ble.closeAll runs and the service stops.
 */
package nl.galvinor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class BleService : Service() {
    companion object {
        private const val Id = 1
        private const val Channel = "bluetooth"

        /**
         * Set in onCreate and cleared in onDestroy. It is volatile, so a read in update on any
         * thread sees the latest write.
         */
        @Volatile private var instance: BleService? = null

        // Starts, stops or refreshes the foreground service to match the Bluetooth state
        fun update(context: Context) {
            // The field is read once, so every branch below tests the same value even if onDestroy
            // clears it meanwhile.
            val service = instance
            when {
                Ble.busy() && service == null ->
                    try { context.startForegroundService(Intent(context, BleService::class.java)) } catch (_: Exception) {}
                !Ble.busy() && service != null -> service.stopSelf()
                // Busy and already running, so only the notification text is refreshed, for
                // example after a device links.
                service != null -> service.show()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(Channel, getString(R.string.bluetooth_channel),
                NotificationManager.IMPORTANCE_LOW))
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                // From API 29 the service type is passed, here the connected-device type.
                startForeground(Id, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            else
                startForeground(Id, notification())
        } catch (_: Exception) { stopSelf() }
        // The app may have closed between the start request and now, when update saw no instance.
        if (!Ble.busy()) stopSelf()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Ble.closeAll()
        stopSelf()
    }

    /**
     * The service is not recreated after the system kills it. Only update starts it again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onDestroy() {
        // The field is cleared only while it still points here, so a newer instance that
        // registered first is not forgotten.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun show() {
        getSystemService(NotificationManager::class.java).notify(Id, notification())
    }

    private fun notification(): Notification {
        val linked = Ble.connected()
        // The text shows the linked names first. Otherwise it shows the waiting text if
        // Ble.waits(), and the ready text last.
        val text =
            if (linked.isNotEmpty()) getString(R.string.bluetooth_linked, linked.joinToString(", "))
            else if (Ble.waits()) getString(R.string.bluetooth_waiting)
            else getString(R.string.bluetooth_ready)
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        // With no launch intent, open is null and tapping the notification does nothing.
        val open = launch?.let {
            PendingIntent.getActivity(this, 0, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return Notification.Builder(this, Channel)
            .setSmallIcon(R.drawable.ic_launcher_mono)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }
}
