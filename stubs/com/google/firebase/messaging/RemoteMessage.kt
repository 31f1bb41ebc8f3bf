// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging),
// which is not on the class path: only the members tools.notifection.MessagingService reads.
package com.google.firebase.messaging

import android.net.Uri

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null
) {
    class Notification(
        val title: String? = null,
        val body: String? = null,
        val link: Uri? = null
    )
}
