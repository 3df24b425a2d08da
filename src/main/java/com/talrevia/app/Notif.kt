package com.talrevia.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.os.Build

/**
 * Notifications. Each sound category (AppPrefs.SOUNDS) has its own channel carrying its tone; a
 * channel's sound can't change, so a new tone gets a new channel id (the category's version).
 */
object Notif {
    private const val ACCOUNT_CHANNEL = "account"

    private fun nm(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun channelId(key: String, version: Int) = "lc_${key}_v$version"

    fun ensureChannels(ctx: Context) {
        val nm = nm(ctx)
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        for (key in AppPrefs.SOUNDS) {
            val id = channelId(key, AppPrefs.channelVersion(ctx, key))
            if (nm.getNotificationChannel(id) != null) continue
            val name = if (key == AppPrefs.SND_HUMAN) "Visitor wants a person" else "New chats and messages"
            nm.createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(AppPrefs.sound(ctx, key) ?: defaultSoundUri(ctx, key), attrs)
            })
        }
        if (nm.getNotificationChannel(ACCOUNT_CHANNEL) == null)
            nm.createNotificationChannel(NotificationChannel(ACCOUNT_CHANNEL, "Account", NotificationManager.IMPORTANCE_DEFAULT))
    }

    /** The category's tone changed: drop the channel of [oldVersion] and make the new one. */
    fun replaceChannels(ctx: Context, key: String, oldVersion: Int) {
        nm(ctx).deleteNotificationChannel(channelId(key, oldVersion))
        ensureChannels(ctx)
    }

    private fun openApp(ctx: Context, sid: String?): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (sid != null) i.putExtra("open_sid", sid)
        return PendingIntent.getActivity(ctx, sid?.hashCode() ?: 0, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** A chat's notification; a tap opens that chat. kind "human" rings the urgent tone. */
    fun show(ctx: Context, kind: String, sid: String, title: String, body: String) {
        if (!canNotify(ctx)) return
        ensureChannels(ctx)
        val key = if (kind == "human") AppPrefs.SND_HUMAN else AppPrefs.SND_LIVE
        val n = Notification.Builder(ctx, channelId(key, AppPrefs.channelVersion(ctx, key)))
            .setSmallIcon(R.drawable.talrevia_mark).setContentTitle(title).setContentText(body)
            .setAutoCancel(true).setContentIntent(openApp(ctx, sid)).build()
        nm(ctx).notify(sid, 1, n)
    }

    fun showSignedOut(ctx: Context, text: String) {
        if (!canNotify(ctx)) return
        ensureChannels(ctx)
        val n = Notification.Builder(ctx, ACCOUNT_CHANNEL).setSmallIcon(R.drawable.talrevia_mark)
            .setContentTitle("Signed out").setContentText(text).setAutoCancel(true).setContentIntent(openApp(ctx, null)).build()
        nm(ctx).notify(ACCOUNT_CHANNEL, 2, n)
    }

    fun cancel(ctx: Context, sid: String) = nm(ctx).cancel(sid, 1)

    /** False while Android blocks the app's notifications. */
    fun canNotify(ctx: Context): Boolean = nm(ctx).areNotificationsEnabled() &&
        (Build.VERSION.SDK_INT < 33 ||
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
}
