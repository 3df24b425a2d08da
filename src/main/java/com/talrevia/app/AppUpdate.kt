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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    val req = Request.Builder().url("${Api.server() ?: "https://app.northwind.example"}/api/app_version.php?code=${code(app)}").build()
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

/**
 * Full-screen notice shown when the installed version is no longer supported.
 */
@Composable
fun UpdateRequiredScreen(info: UpdateInfo) {
    val vc = LocalVc.current
    val ctx = LocalContext.current
    // Set while a user-triggered check is running. It disables "Check again" so repeated taps
    // can't start overlapping checks, and the callback clears it whether or not the check
    // succeeded.
    var checking by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().background(vc.bg).padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Talrevia", color = vc.accent, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        Text("Please update Talrevia",
            color = vc.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(10.dp))
        // Name the installed version so the notice is unambiguous about which install it refers to.
        val cur = AppUpdate.name(ctx)
        // The new version name is inserted only when non-blank, so an empty name gives "Install
        // the new version to keep using Talrevia." with no doubled space.
        Text(
            "This version ($cur) is no longer supported. Install the new version${if (info.latestName.isNotBlank()) " " + info.latestName else ""} to keep using Talrevia.",
            color = vc.text2, fontSize = 14.sp, textAlign = TextAlign.Center
        )
        // The spacer sits inside the check so a blank note leaves no extra gap.
        if (info.note.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(info.note, color = vc.dim, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(26.dp))
        Button(
            onClick = { AppUpdate.open(ctx, info.url) },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = vc.accent, contentColor = vc.onAccent)
        ) { Text("Download update", fontWeight = FontWeight.Bold) }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = {
            checking = true
            AppUpdate.check(ctx, force = true) { ok ->
                checking = false
                // A failed check keeps this screen and reports the connection problem. A
                // successful check that still finds an update required also keeps the screen, with
                // no message.
                if (!ok) Live.showNotice("Can't reach Talrevia. Please check your internet connection.")
                else if (AppUpdate.required == null) {
                    // The update is no longer required: restart the live session.
                    Live.retryAfterUpdate()
                }
            }
        }, enabled = !checking) {
            Text(if (checking) "Checking…" else "Check again", color = vc.dim, fontSize = 13.sp)
        }
        // This screen renders outside the normal shell, so it needs its own notice bar.
        NoticeBar()
    }
}

/** Translucent banner shown when a newer version is available. */
@Composable
fun UpdateBanner() {
    // With no newer version known the banner renders nothing, so it can be placed without a
    // surrounding check.
    val a = AppUpdate.available ?: return
    val vc = LocalVc.current
    val ctx = LocalContext.current
    Row(modifier = Modifier.fillMaxWidth().background(vc.accent.copy(alpha = 0.14f))
        .padding(start = 14.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text only the width left after the two buttons, and maxLines = 2
        // keeps a long note from making the row taller.
        Text("New version${if (a.latestName.isNotBlank()) " " + a.latestName else ""} available" +
            (if (a.note.isNotBlank()) " — " + a.note else ""), color = vc.text, fontSize = 13.sp,
            maxLines = 2,
            modifier = Modifier.weight(1f))
        Spacer(Modifier.width(6.dp))
        TextButton(onClick = { AppUpdate.open(ctx, a.url) }) {
            Text("Update", color = vc.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        TextButton(onClick = { AppUpdate.closeBanner(ctx) }) {
            Text("✕", color = vc.dim, fontSize = 14.sp) // closes the banner
        }
    }
}
