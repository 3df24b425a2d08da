/*
 * Handles Firebase token refreshes and data messages. New tokens go to Live, and messages are
 * dropped when there is no session. Other messages need an sid and the notifyLive preference
 * before Notif shows them.
 */
package com.talrevia.app

import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Live.init(applicationContext)
        Live.sendPushToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        Live.init(applicationContext)
        if (Live.session == null) return
        // Preferences are loaded so notifyLive reflects the stored setting.
        AppPrefs.load(applicationContext)
        if (d["kind"] == "app_signed_out") {
            val hint = d["token_hint"] ?: return
            // An empty hint never matches, so an incomplete sign-out message can't end the
            // session.
            if (hint.isNotEmpty() && hint == Live.tokenHint()) {
                val text = d["body"] ?: "This account was signed in on another phone."
                val ctx = applicationContext
                // Logout and its notice are posted to the main thread because Firebase delivers
                // messages off it.
                Handler(Looper.getMainLooper()).post {
                    Live.logout(text)
                    Notif.showSignedOut(ctx, text)
                }
            }
            return
        }
        val sid = d["sid"] ?: return
        if (!AppPrefs.notifyLive) return
        Notif.show(
            applicationContext,
            d["kind"] ?: "message",
            sid,
            d["title"] ?: "Talrevia",
            d["body"] ?: "",
        )
    }
}
