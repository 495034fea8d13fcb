/*
 * Posts and cancels notifications. On Android 8.0 and later, showNotification first registers the
 * channel, because a notification is only shown on an existing channel. It then builds a
 * NotificationCompat notification and posts it under notificationId, so a repeated id replaces the
 * earlier notification.
 */
package app.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

fun createChannel(
    context: Context,
    channelId: String,
    channelName: String,
    importance: Int
) {
    val channel = NotificationChannel(
        channelId,
        channelName,
        importance
    )
    // Badges are turned off for every channel created here.
    channel.setShowBadge(false)
    // Creating a channel whose id already exists does not change its importance, so later
    // importance arguments for that id have no effect.
    context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
}

fun cancelNotification(context: Context, id: Int) {
    val notificationManager = NotificationManagerCompat.from(context)
    notificationManager.cancel(id)
}

fun showNotification(
    context: Context,
    channelId: String,
    channelName: String,
    notificationId: Int,
    icon: Int,
    title: String,
    contentText: String,
    isOngoing: Boolean,
    importance: Int,
    priority: Int,
    groupKey: String?
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        createChannel(context, channelId, channelName, importance)
    }

    val notification: Notification =
        NotificationCompat.Builder(context, channelId)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(contentText)
            .setPriority(priority)
            .setOngoing(isOngoing)
            .setGroup(groupKey)
            .build()

    val notificationManager = NotificationManagerCompat.from(context)
    notificationManager.notify(notificationId, notification)
}
