/*
 * Builds the notification that the step counter reset work shows while it runs in the foreground,
 * and supplies the id it is posted under. buildNotification first makes sure the notification
 * channel exists. It then fills a builder with the app icon in two forms and a fixed resetting
 * message.
 */
package fr.melterix.stepcounter

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.toBitmap
import common.R

class NotificationHelper {

    companion object {
        private val NOTIFICATION_ID = 1634668688

        /**
         * Read-only view of the fixed id, so StepCounterResetTask pairs every notification from
         * this helper with the same id.
         */
        val notificationId: Int
            get() = NOTIFICATION_ID

        /**
         * Returns the channel id and creates the channel only when it is not found; later calls
         * find the existing channel and return its id unchanged.
         */
        private fun ensureNotificationChannel(context: Context): String {
            val notificationManager = NotificationManagerCompat.from(context)

            val channelName = "Melterix Motion"
            val importance = NotificationManagerCompat.IMPORTANCE_DEFAULT
            val notificationChannelId = "melterix_step_counter_notification_channel"

            val channel = notificationManager.getNotificationChannelCompat(notificationChannelId)

            if (channel != null) {
                return channel.id
            }
            val newChannel = NotificationChannelCompat.Builder(
                notificationChannelId,
                importance,
            ).setName(channelName).build()
            notificationManager.createNotificationChannel(newChannel)
            return notificationChannelId
        }

        fun buildNotification(
            context: Context,
        ): Notification {
            val notificationChannelId = ensureNotificationChannel(context)
            val iconDrawable = context.packageManager.getApplicationIcon(context.applicationInfo)
            // The large icon needs a Bitmap, while the small icon below is passed as the app's
            // icon resource id.
            val iconBitmap = iconDrawable.toBitmap()

            val smallIconDrawable = context.applicationInfo.icon

            val notificationBuilder = NotificationCompat.Builder(
                context,
                notificationChannelId,
            )
                .setLargeIcon(iconBitmap)
                .setSmallIcon(smallIconDrawable)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentText(context.getString(R.string.step_counting_resetting))

            val notification = notificationBuilder.build()

            return notification
        }
    }
}
