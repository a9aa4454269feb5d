/*
 * Builds PendingIntents that start a service or send a broadcast to a given class, with flags
 * chosen by API level.
 */
package app.scheduling

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

internal object PendingIntents {
    internal fun <T> getForegroundServicePendingIntent(
        context: Context, service: Class<T>, requestCode: Int, extras: Bundle?
    ): PendingIntent {
        val intent = Intent(context, service)
        extras?.let { intent.putExtras(it) }
        // Android 12 and later require an explicit mutability flag. FLAG_UPDATE_CURRENT reuses a
        // matching PendingIntent with the same requestCode and replaces its extras.
        val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        return when {
            // From Android 8 the intent starts the service as a foreground service, and earlier
            // versions use a plain service start.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> PendingIntent.getForegroundService(context, requestCode, intent, pendingFlags)
            else -> PendingIntent.getService(context, requestCode, intent, pendingFlags)
        }
    }

    /**
     * FLAG_RECEIVER_REPLACE_PENDING lets a new broadcast replace a matching one that has not been
     * delivered yet.
     */
    internal fun <T> getBroadcastPendingIntent(
        context: Context, intentReceiver: Class<T>, requestCode: Int
    ): PendingIntent = PendingIntent.getBroadcast(
        context,
        requestCode,
        Intent(
            context, intentReceiver
        ).addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
    )
}
