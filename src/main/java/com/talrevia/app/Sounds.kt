package com.talrevia.app

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * The chat alerts. Sounds play from res/raw (or a tone the admin chose), and they only
 * fire while Live Chat is the foreground tab (Live.isForeground). The notifyLive
 * setting gates them on top of that.
 */
object Sounds {
    private lateinit var appCtx: Context
    private var pool: SoundPool? = null
    private var newChatId = 0
    private var humanId = 0

    fun init(ctx: Context) {
        // Later calls do nothing, so the first context and sound ids stay in use.
        if (pool != null) return
        appCtx = ctx.applicationContext
        AppPrefs.load(appCtx)
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Two streams let both alerts sound at once. human() plays at priority 2, so when both
        // streams are busy it wins over a new-chat sound.
        val p = SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attrs).build()
        newChatId = p.load(appCtx, R.raw.new_chat, 1)
        humanId = p.load(appCtx, R.raw.human_needed, 1)
        pool = p
    }

    /** The ringtone (if one is chosen) currently playing, so a new alert can replace it
     *  instead of two ringing over each other. */
    private var playing: Ringtone? = null

    /** Play a ringtone the admin chose, using notification-event audio attributes. */
    private fun playUri(uri: Uri) {
        try {
            // The previous tone stops before the new one is looked up, so even an unresolvable URI
            // silences it.
            playing?.stop()
            val r = RingtoneManager.getRingtone(appCtx, uri) ?: return
            r.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            r.play()
            playing = r
        } catch (e: Exception) {
            // An unplayable tone is skipped silently.
        }
    }

    /** A new Live Chat message arrived. */
    fun newChat() {
        if (!Live.isForeground) return
        // Before init() there is no context or pool, so the sound is skipped rather than failing.
        if (::appCtx.isInitialized && AppPrefs.notifyLive) {
            val own = AppPrefs.sound(appCtx, AppPrefs.SND_LIVE)
            if (own != null) playUri(own) else pool?.play(newChatId, 1f, 1f, 1, 0, 1f)
            vibrate(longArrayOf(0, 120))
        }
    }

    /** A visitor asked for a human. */
    fun human() {
        if (!Live.isForeground) return
        if (::appCtx.isInitialized && AppPrefs.notifyLive) {
            val own = AppPrefs.sound(appCtx, AppPrefs.SND_HUMAN)
            if (own != null) playUri(own) else pool?.play(humanId, 1f, 1f, 2, 0, 1f)
            vibrate(longArrayOf(0, 300, 150, 300))
        }
    }

    /** A softer cue: a short vibration only. */
    fun tick() {
        if (!Live.isForeground) return
        // appCtx is not checked here because vibrate() checks it.
        if (AppPrefs.notifyLive) vibrate(longArrayOf(0, 40))
    }

    private fun vibrate(pattern: LongArray) {
        try {
            if (!::appCtx.isInitialized) return
            val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (appCtx.getSystemService(VibratorManager::class.java))?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                appCtx.getSystemService(Vibrator::class.java)
            }
            if (v != null && v.hasVibrator()) {
                // Repeat -1 plays the pattern once. The leading 0 is the delay, so 0,300,150,300
                // gives two 300 ms buzzes 150 ms apart.
                v.vibrate(VibrationEffect.createWaveform(pattern, -1))
            }
        } catch (e: Exception) {
            // A vibrate failure must never break an alert.
        }
    }
}
