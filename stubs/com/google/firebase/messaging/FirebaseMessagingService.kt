// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which is not on the
// class path: only what tools.notifection.MessagingService uses. The real service is started by
// Google Play services and calls onMessageReceived / onNewToken; this one is never called.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
