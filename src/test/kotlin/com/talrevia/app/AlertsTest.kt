/*
 * Tests how pushes become notifications and how the Notifications and Sounds pages change that
 * behavior. Pushes are delivered by creating PushService through Robolectric and calling
 * onMessageReceived directly with a data message. The results are then read from the shadow
 * NotificationManager, the saved preferences, or the notification channels.
 */
package com.talrevia.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Pushes, the Notifications page's switch, and the Sounds page's tones. */
class AlertsTest : StubTest() {
    /**
     * MainActivity is started for each test, so the menu pages can be opened on it.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The getter fetches the system service on each use. Its shadow records every posted
     * notification.
     */
    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * POST_NOTIFICATIONS is granted before every test, so a missing runtime permission cannot
     * suppress the pushes under test.
     */
    @Before fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Builds a data-only message of kind message for the given sid, with a title and body, and
     * hands it to a service that has gone through its normal creation.
     */
    private fun push(sid: String) = Robolectric.setupService(PushService::class.java).onMessageReceived(
        RemoteMessage.Builder("app@push").addData("kind", "message").addData("sid", sid)
            .addData("title", "Ann").addData("body", "Hello?").build())

    @Test
    fun pushShowsNotificationThatOpensItsChat() {
        signIn()
        // Live notifications are switched on explicitly, so the result does not depend on the
        // stored default.
        AppPrefs.setNotifyLive(app, true)
        push("s-push")
        // single() fails if the push posted no notification or more than one.
        val n = shadowOf(nm).allNotifications.single()
        // savedIntent is the Intent wrapped in the notification's PendingIntent, that is, what a
        // tap would launch.
        val opened = shadowOf(n.contentIntent).savedIntent
        assertEquals("s-push", opened.getStringExtra("open_sid"))
        // Launching with that intent must make the app open the chat named by open_sid. use closes
        // the scenario afterwards.
        ActivityScenario.launch<MainActivity>(opened).use { waitUntil { Live.openSid == "s-push" } }
    }

    @Test
    fun notificationsSwitchStopsPushes() {
        signIn()
        MenuUi.open(MenuUi.NOTIFICATIONS)
        // One tap on the row turns live-chat notifications off.
        rule.onNodeWithText("Live Chat").performClick()
        assertEquals(false, AppPrefs.notifyLive)
        push("s-quiet")
        // With the preference off, the same push posts nothing.
        assertEquals(0, shadowOf(nm).allNotifications.size)
    }

    @Test
    fun pickedToneIsKeptAndMovesItsChannelThenResets() {
        signIn()
        MenuUi.open(MenuUi.SOUNDS)
        // The first Change button is the live-chat tone, as the SND_LIVE check below shows.
        rule.onAllNodesWithText("Change")[0].performClick()
        // Captures the activity started for a result, which must be the system ringtone picker.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.action)
        val tone = Uri.parse("content://media/internal/audio/media/7")
        // Returns a picked tone as if the user had chosen it in the picker.
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone))
        // Lets the result handler and any recomposition finish before the preferences are read.
        rule.waitForIdle()
        assertEquals(tone, AppPrefs.sound(app, AppPrefs.SND_LIVE))
        // On Android a channel's sound is fixed once the channel is created. The app therefore
        // deletes v0 and creates v1 carrying the new tone.
        assertNull(nm.getNotificationChannel("lc_live_v0"))
        assertEquals(tone, nm.getNotificationChannel("lc_live_v1").sound)
        rule.onNodeWithText("Use default").performClick()
        assertNull(AppPrefs.sound(app, AppPrefs.SND_LIVE))
        // Resetting creates v2 instead of going back to v0, so the version suffix only grows.
        assertNotNull(nm.getNotificationChannel("lc_live_v2"))
    }
}
