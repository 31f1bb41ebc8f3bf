/*
 * Receives Firebase Cloud Messaging callbacks. onMessageReceived logs each incoming message, and
 * when the message has a notification payload with a body it posts a local notification through
 * showNotification. onNewToken marks the token as needing to be sent to the server and stores it
 * in SettingTable. The companion getToken reads that stored value, and onNewToken compares against
 * it before writing.
 */
package tools.notifection

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import app.adin.supermarket.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ir.zallemex.supermarket.G
import tools.SettingTable

/**
 * Handle push notifications for fire base connector
 */
class MessagingService : FirebaseMessagingService() {

    /**
     * Log tag shared by every Log.d call in onMessageReceived.
     */
    private val logTag = "y5e43y54yt54b"

    /**
     * raised automatically when new push coming.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        Log.d(logTag, "onMessageReceived")

        val data = remoteMessage.data

        data.isEmpty()
        Log.d(logTag, "data = " + remoteMessage.data)

        remoteMessage.data[""]

        // Data-only messages have no notification payload, so nothing is shown for them.
        val notification = remoteMessage.notification

        if (notification != null) {

            Log.d(logTag, "notification title = " + notification.title)
            Log.d(logTag, "notification body = " + notification.body)
            Log.d(logTag, "notification link = " + notification.link)

            // A missing title becomes an empty string, so showNotification always gets
            // non-null text.
            if (null != notification.body)
                showNotification(notification.title ?: "", "" + notification.body, "")
        }

    }

    /**
     * call when apps started or refresh token rise
     */
    override fun onNewToken(token: String) {
        // The flag is set on every call, even when the token matches the stored one.
        G.prefs.edit().putBoolean("must_token_send_server", true).apply()

        // Writes only when the new token differs from the one getToken returns, so an unchanged
        // token is not stored again.
        if (getToken() != token)
            SettingTable.putString("fire_base_token", token)
    }


    /**
     * show a notification
     */
    private fun showNotification(title: String, body: String, activityName: String) {

        // Stays null if resolving the activity or creating the intent throws; the notification is
        // then posted without a tap action.
        var pendingIntent: PendingIntent? = null

        try {
            val intent = Intent(this, Class.forName(activityName))
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // FLAG_ONE_SHOT lets the intent fire only once, and FLAG_IMMUTABLE stops other apps
            // from filling in its fields.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        } catch (e: Exception) {

        }

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // The channel id must match the one created below; on Android O and later, a notification
        // posted to a channel that does not exist is not shown.
        val notificationBuilder = NotificationCompat.Builder(this, "channelId")
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setSmallIcon(R.drawable.icon_larg)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)

        if (null != pendingIntent)
            notificationBuilder.setContentIntent(pendingIntent)

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // make a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // Creating a channel that already exists does nothing beyond updating its name, so
            // calling this before every notify is harmless.
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    "channelId",
                    "اطلاعیه\u200cها",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )


        // The id is always 0, so each new notification replaces the previous one.
        notificationManager.notify(0, notificationBuilder.build())
    }

    companion object {
        /**
         * In the companion object so other code can read the stored token without an instance.
         */
        fun getToken() = SettingTable.getStringOr("fire_base_token", "")
    }

}
