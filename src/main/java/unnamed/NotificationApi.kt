/*
 * Posts the SDK's notifications on a low-importance channel and logs under the Literator tag.
 * builder supplies the shared title, icon and text. VideoCaptureNotifier adds pause, resume and
 * stop actions that start RecordingController's service intents. VideoUploadNotifier turns an
 * upload outcome into a success or failure message.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

class NotificationApi(private val context: Context) {
    private val manager = checkNotNull(context.getSystemService(NotificationManager::class.java)).apply {
        createNotificationChannel(NotificationChannel(CHANNEL, "Literator", NotificationManager.IMPORTANCE_LOW))
    }

    fun builder(message: String): Notification.Builder {
        val icon = ComponentRegistry.getComponent<FeatureFlags>().notificationIconRes
        return Notification.Builder(context, CHANNEL)
            .setSmallIcon(if (icon == -1) android.R.drawable.ic_dialog_info else icon)
            .setContentTitle("Literator")
            .setContentText(message)
    }

    fun show(message: String) {
        // A fixed id means each new message replaces the previous one instead of stacking.
        manager.notify(SDK_NOTIFICATION_ID, builder(message).build())
    }

    fun log(message: String) {
        Log.d("Literator", message)
    }

    companion object {
        const val CHANNEL = "literator"
        const val SDK_NOTIFICATION_ID = 7301
        const val RECORDING_NOTIFICATION_ID = 7302
    }
}

class VideoCaptureNotifier {
    fun notification(context: Context): Notification =
        ComponentRegistry.getComponent<NotificationApi>().builder("Recording the screen")
            .addAction(action(context, "Pause", RecordingController.pauseIntent))
            .addAction(action(context, "Resume", RecordingController.resumeIntent))
            .addAction(action(context, "Stop", RecordingController.stopIntent))
            .build()

    private fun action(context: Context, title: String, intent: Intent) = Notification.Action.Builder(
        null, title, PendingIntent.getService(context, title.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE)
    ).build()
}

class VideoUploadNotifier {
    fun notify(outcome: Outcome<*>) {
        ComponentRegistry.getComponent<NotificationApi>().show(
            if (outcome is Outcome.Success) "Video upload - success" else "Video upload - failed"
        )
    }
}
