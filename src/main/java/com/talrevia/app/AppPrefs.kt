package com.talrevia.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf

/**
 * Local preferences stored on device: in-app notification toggle + per-category custom
 * notification sounds.
 *
 * There are TWO categories, keyed "live" and "human".
 *
 * A NotificationChannel's sound can't be changed after creation, so picking a new tone bumps
 * the category's channel version and has Notif replace the channels.
 */
object AppPrefs {
  private const val FILE = "talrevia_phone_prefs"
  private var loaded = false

  // Observable state, so Compose readers recompose on any change.
  private val _notifyLive = mutableStateOf(true); val notifyLive: Boolean get() = _notifyLive.value
  private val _soundsVersion = mutableStateOf(0)
  /** Bumped on every tone change. Observable proxy for "re-read sound(ctx, key)". */
  val soundsVersion: Int get() = _soundsVersion.value

  /** The two tone categories, in the order editors list them. */
  const val SND_LIVE = "live"
  const val SND_HUMAN = "human"

  val SOUNDS: List<String> = listOf(SND_LIVE, SND_HUMAN)

  private fun sp(ctx: Context) = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

  fun load(ctx: Context) {
    if (loaded) return
    // Set before reading, so load runs at most once per process and later calls are no-ops.
    loaded = true
    _notifyLive.value = sp(ctx).getBoolean("notify_live", true)
  }

  /**
   * load() runs first so that a later first load cannot overwrite this value with the stored one.
   */
  fun setNotifyLive(ctx: Context, on: Boolean) { load(ctx); _notifyLive.value = on; sp(ctx).edit().putBoolean("notify_live", on).apply() }

  /**
   * Custom tone URI for a sound category, or null for the default app sound.
   */
  fun sound(ctx: Context, key: String): Uri? {
    return sp(ctx).getString("snd_$key", null)?.let { Uri.parse(it) }
  }

  /** The per-category channel version. Bumps to swap in a channel minted with a new tone. */
  fun channelVersion(ctx: Context, key: String): Int = sp(ctx).getInt("chv_$key", 0)

  /**
   * Store a new tone (null -> back to the app sound), bump the category's channel version
   * and replace its channels. Written with commit() before the channels are replaced.
   */
  fun setSound(ctx: Context, key: String, uri: Uri?) {
    val p = sp(ctx)
    // Read before the edit, so replaceChannels is handed the version being replaced: e.g. 3 goes
    // to replaceChannels while 4 is stored.
    val old = channelVersion(ctx, key)
    val e = p.edit()
    if (uri == null) e.remove("snd_$key") else e.putString("snd_$key", uri.toString())
    e.putInt("chv_$key", old + 1)
    e.commit()
    Notif.replaceChannels(ctx, key, old)
    // Bumped only after the channels are replaced, so readers re-reading sound() see the new tone
    // with its new channel.
    _soundsVersion.value = _soundsVersion.value + 1
  }
}
