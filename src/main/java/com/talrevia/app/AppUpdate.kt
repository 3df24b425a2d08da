package com.talrevia.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * In-app update checks against api/app_version.php. The update UI renders from the reactive
 * state here; check() refreshes it.
 */
object AppUpdate {
  private const val PREFS = "talrevia_ui"
  /**
   * 10 * 60,000 ms = 600,000 ms, i.e. ten minutes between unforced checks.
   */
  private const val CHECK_GAP_MS = 10 * 60_000L

  private val main = Handler(Looper.getMainLooper())
  private var lastCheck = 0L

  var required by mutableStateOf<UpdateInfo?>(null); private set
  var available by mutableStateOf<UpdateInfo?>(null); private set
  /** Latest known newer version, whether required or optional (kept even after the banner is closed). */
  var newer by mutableStateOf<UpdateInfo?>(null); private set

  /** Running build's numeric version code; 0 if it can't be read. */
  fun code(ctx: Context): Long = try {
    val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    // longVersionCode exists from API 28; older releases only expose the int versionCode.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
  } catch (_: Exception) { 0L }

  fun name(ctx: Context): String = try {
    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
  } catch (_: Exception) { "" }

  /**
   * Fetch the server's verdict and refresh the update state. done gets true when the server
   * answered ok (false on offline/bad response). Rate-limited unless forced.
   */
  fun check(ctx: Context, force: Boolean = false, done: ((Boolean) -> Unit)? = null) {
    val now = System.currentTimeMillis()
    // lastCheck is stamped before the request goes out, so even a failed or slow call blocks
    // unforced checks for the full gap.
    if (!force && now - lastCheck < CHECK_GAP_MS) return
    lastCheck = now
    val app = ctx.applicationContext
    val req = Request.Builder().url("https://app.northwind.example/api/app_version.php?code=${code(app)}").build()
    Api.http.newCall(req).enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) { main.post { done?.invoke(false) } }
      override fun onResponse(call: Call, response: Response) {
        // Read on the OkHttp thread; use() closes the response. An unparsable or empty body
        // becomes null and counts as a failure.
        val j = try { JSONObject(response.use { it.body?.string().orEmpty() }) } catch (_: Exception) { null }
        // The update state is Compose-observed and done may touch UI, so both run on the main
        // thread.
        main.post {
          if (j == null || !j.optBoolean("ok")) { done?.invoke(false); return@post }
          apply(app, j.optString("state"), UpdateInfo.from(j))
          done?.invoke(true)
        }
      }
    })
  }

  private fun apply(ctx: Context, state: String, info: UpdateInfo) {
    // Any state other than required or available clears all three, meaning the app is current.
    when (state) {
      "required" -> markRequired(info)
      "available" -> {
        required = null
        newer = info
        // Shown only if newer than the last closed version: closed at 42, a 42 verdict stays
        // hidden but 43 shows.
        available = if (info.latestCode > ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("upd_closed_code", 0)) info else null
      }
      else -> { required = null; available = null; newer = null }
    }
  }

  /** The server reports an update is required: same effect as a required verdict. */
  fun onRequired(j: JSONObject) = markRequired(UpdateInfo.from(j))

  private fun markRequired(info: UpdateInfo) {
    required = info
    available = null
    newer = info
    Live.onUpdateRequired()
  }

  /** Dismiss the banner (available updates only). Persists per-version so it stays quiet. */
  fun closeBanner(ctx: Context) {
    // Nothing to persist without an optional banner; a required update cannot be dismissed here.
    val a = available ?: return
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("upd_closed_code", a.latestCode).apply()
    available = null
  }

  fun open(ctx: Context, url: String) {
    if (url.isBlank()) { Live.showNotice("Ask the Northwind team for the new version."); return }
    try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (_: Exception) { Live.showNotice("Could not open the update link.") }
  }
}
