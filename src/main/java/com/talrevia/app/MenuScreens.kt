/*
 * Builds the Compose screens behind the app's menu: MenuScreen picks a page from MenuUi.page, and
 * each page wraps its content in MenuPage, which adds back handling, a header, a scrolling area
 * and the notice bar. The notifications page reads and writes the live-chat notification
 * preference and can open the system settings. The sounds page holds shared state: the row waiting
 * for a picker result, the row whose preview is playing, and a one-slot Ringtone array. It passes
 * these to the top-level helpers togglePlay, pickSound and resetSound, each of which stops any
 * preview before acting. The account status page fetches a JSON snapshot through SiteApi and
 * fetches it again whenever a counter is bumped, for example after a report is marked done.
 */
package com.talrevia.app

import androidx.compose.runtime.Composable
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import android.content.Context
import androidx.compose.material3.OutlinedButton
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import android.app.Activity
import android.media.Ringtone
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import android.os.Parcelable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import androidx.compose.material3.CircularProgressIndicator

// Shows the menu page picked by the current page state and closes the menu when no known page is set.
@Composable
fun MenuScreen() {
    // Any page value other than these three goes to MenuUi.close(), which is called directly
    // during composition.
    when (MenuUi.page) {
        MenuUi.SOUNDS -> SoundsScreen()
        MenuUi.STATUS -> AccountStatusScreen()
        MenuUi.NOTIFICATIONS -> NotificationsScreen()
        else -> MenuUi.close()
    }
}

// A menu page: header with a back button and title, scrolling content, and the notice bar
// pinned to the bottom.
@Composable
private fun MenuPage(title: String, content: @Composable ColumnScope.() -> Unit) {
    val vc = LocalVc.current
    // While a page is composed, the system back gesture is routed to MenuUi.close(), the same as
    // the header's back button.
    BackHandler { MenuUi.close() }
    Column(
        Modifier.fillMaxSize().background(vc.bg),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().background(vc.panel).padding(horizontal = 6.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = { MenuUi.close() }) { Text("‹ Back", color = vc.accent, fontSize = 15.sp) }
            Text(title, color = vc.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        // weight(1f) gives this box all the height left below the header. The notice bar is drawn
        // after the content in the same Box, so it overlays the bottom of the scrolling column
        // instead of taking space below it.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) { content() }
            Box(Modifier.align(Alignment.BottomCenter)) { NoticeBar() }
        }
    }
}

/**
 * A rounded panel for grouping rows. Clipping comes before the border and background so the panel
 * colour follows the 12dp corners. No inner padding is added, so callers pad their own content.
 */
@Composable
internal fun MenuCard(content: @Composable ColumnScope.() -> Unit) {
    val vc = LocalVc.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, vc.border, RoundedCornerShape(12.dp))
            .background(vc.panel),
        content = content
    )
}

/**
 * Bold section heading with a small top gap, used on the account status page.
 */
@Composable
private fun SectionTitle(text: String) {
    val vc = LocalVc.current
    Text(
        text,
        Modifier.padding(top = 4.dp),
        color = vc.text,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Small dimmed explanatory text placed under cards.
 */
@Composable
internal fun Hint(text: String) {
    val vc = LocalVc.current
    Text(text, color = vc.dim, fontSize = 12.sp)
}

@Composable
private fun NotificationsScreen() {
    val vc = LocalVc.current
    val ctx = LocalContext.current
    // Reload the stored preferences once when the screen enters composition.
    LaunchedEffect(Unit) { AppPrefs.load(ctx) }
    MenuPage("Notifications") { NotificationsScreenContent(ctx, vc) }
}

@Composable
private fun ColumnScope.NotificationsScreenContent(ctx: Context, vc: VcColors) {
    // Warning banner shown while the system blocks notifications for the app
    if (!Notif.canNotify(ctx)) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(vc.badgePendingBg).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Android has notifications for Talrevia turned off.", color = vc.badgePendingText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("Nothing will show until you allow them in the phone settings.", color = vc.badgePendingText, fontSize = 13.sp)
        }
    }
    MenuCard {
        // The switch shows AppPrefs.notifyLive, and each toggle passes the new value to
        // setNotifyLive together with the context.
        SwitchRow("Live Chat", "New chats, visitor messages, visitor wants a person",
            AppPrefs.notifyLive, { AppPrefs.setNotifyLive(ctx, it) })
    }
    Hint("Off means no notifications, sounds or vibration. The counts in the app still show.")
    // Sends the user to the system screen where notifications can be turned back on for the app.
    OutlinedButton(onClick = { openPhoneNotificationSettings(ctx) },
        shape = RoundedCornerShape(20.dp)) { Text("Open phone notification settings", color = vc.accent, fontSize = 14.sp) }
}

// A row with a title, a subtitle and a switch; tapping anywhere on the row toggles it.
@Composable
private fun SwitchRow(title: String, sub: String, on: Boolean, onChange: (Boolean) -> Unit) {
    val vc = LocalVc.current
    // clickable comes before padding, so the whole padded row is the touch target. The row tap and
    // the Switch both call onChange with the flipped value.
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!on) }.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = vc.text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            Text(sub, color = vc.dim, fontSize = 12.sp)
        }
        Spacer(Modifier.width(10.dp))
        Switch(checked = on, onCheckedChange = onChange, colors = SwitchDefaults.colors(
            checkedThumbColor = vc.onAccent, checkedTrackColor = vc.accent))
    }
}

// Open the phone's per-app notification screen.
private fun openPhoneNotificationSettings(ctx: Context) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from any Context, not only an Activity. If
        // no activity handles the action, the catch shows the manual settings path instead.
        ctx.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        Live.showNotice("Open the phone's Settings → Apps → Talrevia → Notifications.")
    }
}

// Built-in sound URI by key.
internal fun defaultSoundUri(ctx: Context, key: String): Uri = when (key) {
    // Builds an android.resource URI from the package name and the raw resource id. Keys other
    // than these two fall back to the system default notification sound.
    AppPrefs.SND_HUMAN -> Uri.parse("android.resource://${ctx.packageName}/${R.raw.human_needed}")
    AppPrefs.SND_LIVE -> Uri.parse("android.resource://${ctx.packageName}/${R.raw.new_chat}")
    else -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
}

// Picked URI from the system ringtone picker, across API levels.
private fun pickedUri(data: Intent): Uri? = if (Build.VERSION.SDK_INT >= 33)
    /**
     * From API 33 the typed getParcelableExtra is used. Older devices go through the deprecated
     * untyped call in pickedUriOld.
     */
    data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
else pickedUriOld(data)

@Suppress("DEPRECATION")
private fun pickedUriOld(data: Intent): Uri? = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)

// Give a chosen ringtone a readable name instead of a raw content address. If the
// system can't give us the name, a plain "Chosen sound" is shown and nothing goes
// wrong.
private fun soundTitle(ctx: Context, uri: Uri): String {
    return try {
        // getRingtone can return null, and then the title is null too. Both null and blank titles
        // fall through to the fixed label.
        val name = RingtoneManager.getRingtone(ctx, uri)?.getTitle(ctx)
        if (name.isNullOrBlank()) "Chosen sound" else name
    } catch (e: Exception) {
        "Chosen sound"
    }
}

/**
 * Sounds: choose the sound for each of the two alerts.
 */
@Composable
private fun SoundsScreen() {
    val vc = LocalVc.current
    val ctx = LocalContext.current

    // The fourth argument is false for both rows, so pickSound opens the picker with
    // TYPE_NOTIFICATION. The last argument is the label shown when no custom sound is stored.
    val rows = listOf(
        SoundRow(AppPrefs.SND_LIVE, "New chat and messages", "A visitor starts a chat or writes", false, "Talrevia new-chat sound"),
        SoundRow(AppPrefs.SND_HUMAN, "Visitor wants a person", "The urgent alert", false, "Talrevia alert")
    )

    // Which row is waiting for the picker result (so we save it to the right place).
    val pickingState = remember { mutableStateOf("") }
    // An empty string means no row is waiting. The picker callback compares against it.
    var picking by pickingState

    // Sound preview: which row is playing now, and the running ringtone (lives outside
    // the per-row columns so the picker callback can stop it too).
    val playingKeyState = remember { mutableStateOf("") }
    var playingKey by playingKeyState
    // A plain one-element array rather than state, so swapping the Ringtone does not recompose
    // anything. Only playingKey drives the play/stop icons.
    val player = remember { arrayOfNulls<Ringtone>(1) }
    // Keyed on Unit, so onDispose runs once, when the screen leaves composition. This stops a
    // preview that would otherwise keep sounding after the user leaves the page.
    DisposableEffect(Unit) {
        onDispose {
            try {
                player[0]?.stop()
            } catch (e: Exception) {
            }
            player[0] = null
            playingKey = ""
        }
    }
    // Same steps as the top-level stopPlaying, but it writes through the local delegated var. The
    // picker callback uses it.
    fun stopPlaying() {
        try {
            player[0]?.stop()
        } catch (e: Exception) {
        }
        player[0] = null
        playingKey = ""
    }

    // The callback runs when the picker returns. It saves a sound only if a row was pending, the
    // result is RESULT_OK, and both an Intent and a URI came back.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        // Snapshot the row, then clear it first so it is always reset.
        val key = picking
        picking = ""
        // A cancelled picker, or a result with no pending row, leaves the stored sound unchanged.
        // picking has already been cleared either way.
        if (key.isEmpty() || result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val data = result.data ?: return@rememberLauncherForActivityResult
        val uri = pickedUri(data) ?: return@rememberLauncherForActivityResult
        // Any running preview is stopped before the new choice is stored.
        stopPlaying()
        AppPrefs.setSound(ctx, key, uri)
        Live.showNotice("Sound saved.")
    }

    MenuPage("Sounds") {
        MenuCard {
            // The state holders themselves are passed, not their values, so the helper functions
            // can write to them.
            soundRowsContent(rows, vc, ctx, player, playingKeyState, pick, pickingState)
        }

        Hint(
            "The sounds are saved on this phone only. Changing a sound also resets any extra changes you made for it in the phone's own notification settings."
        )
    }
}

// Card content of the sounds screen: one entry per sound row with its title, description,
// play button, the current sound's name and the change / use-default actions.
@Composable private fun ColumnScope.soundRowsContent(
    rows: List<SoundRow>,
    vc: VcColors,
    ctx: Context,
    player: Array<Ringtone?>,
    playingKey: MutableState<String>,
    pick: ManagedActivityResultLauncher<Intent, ActivityResult>,
    picking: MutableState<String>,
) {
    rows.forEachIndexed { i, r ->
        if (i > 0) HorizontalDivider(color = vc.border)
        // soundsVersion is a remember key. chosen and label are looked up again when it changes or
        // when the row key changes. Otherwise they stay cached across recompositions, so
        // soundTitle's RingtoneManager lookup does not run on every recomposition.
        val soundsVersion = AppPrefs.soundsVersion
        val chosen = remember(soundsVersion, r.key) { AppPrefs.sound(ctx, r.key) }
        // The chosen sound's title, or the row's default when none is set or it no longer resolves.
        val label = remember(soundsVersion, r.key) {
            // Example: with no stored sound for SND_LIVE, this reads "Default · Talrevia new-chat
            // sound".
            chosen?.let { soundTitle(ctx, it) } ?: "Default \u00b7 ${r.defaultLabel}"
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(r.title, color = vc.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(r.sub, color = vc.dim, fontSize = 12.sp)
                }
                // The button shows the stop square only for the row whose key equals playingKey.
                // At most one row has that key at a time.
                PlayButton(playingKey.value == r.key) { togglePlay(r, ctx, chosen, player, playingKey) }
            }
            Spacer(Modifier.height(4.dp))
            Text(label, color = vc.text2, fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { pickSound(r, chosen, pick, player, playingKey, picking) }) {
                    Text("Change", color = vc.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                // "Use default" is offered only when a custom sound is stored for this row.
                if (chosen != null) {
                    TextButton(onClick = { resetSound(ctx, r, player, playingKey) }) {
                        Text("Use default", color = vc.text2, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}

// Stops the preview that is playing, if any, and marks no row as playing.
private fun stopPlaying(player: Array<Ringtone?>, playingKey: MutableState<String>) {
    // Errors from stop() are ignored. The slot and the key are cleared in every case, so the UI
    // never shows a stale playing row.
    try {
        player[0]?.stop()
    } catch (e: Exception) {
    }
    player[0] = null
    playingKey.value = ""
}

/**
 * Tapping the row that is playing stops it. Tapping another row stops the current preview, then
 * starts this one, so at most one preview plays at a time.
 */
private fun togglePlay(
    row: SoundRow,
    ctx: Context,
    chosen: Uri?,
    player: Array<Ringtone?>,
    playingKey: MutableState<String>
) {
    val current = playingKey.value
    if (current == row.key) {
        stopPlaying(player, playingKey)
        return
    }
    stopPlaying(player, playingKey)
    try {
        // Without a stored choice, the preview plays the row's built-in default from
        // defaultSoundUri.
        val uri = chosen ?: defaultSoundUri(ctx, row.key)
        val t = RingtoneManager.getRingtone(ctx, uri)
        if (t != null) {
            // play() runs before the ringtone and key are recorded. If it throws, neither is set
            // and the notice appears. If getRingtone returns null, nothing plays and no row is
            // marked as playing.
            t.play()
            player[0] = t
            playingKey.value = row.key
        }
    } catch (e: Exception) {
        Live.showNotice("This sound can't be played.")
    }
}

/**
 * Stops any preview, records which row is picking, then launches the system ringtone picker for
 * that row.
 */
private fun pickSound(
    row: SoundRow,
    chosen: Uri?,
    pick: ManagedActivityResultLauncher<Intent, ActivityResult>,
    player: Array<Ringtone?>,
    playingKey: MutableState<String>,
    picking: MutableState<String>
) {
    stopPlaying(player, playingKey)
    // This must be set before launch so the result callback knows where to save. It is cleared
    // again if the launch throws.
    picking.value = row.key
    val type = if (row.ringtone) RingtoneManager.TYPE_RINGTONE else RingtoneManager.TYPE_NOTIFICATION
    val i = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, row.title)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, chosen as Parcelable?)
    try {
        pick.launch(i)
    } catch (e: Exception) {
        picking.value = ""
        Live.showNotice("No sound picker on this phone.")
    }
}

private fun resetSound(
    ctx: Context,
    row: SoundRow,
    player: Array<Ringtone?>,
    playingKey: MutableState<String>
) {
    // Passes null to setSound for this row's key. When the lookup later yields null, the row shows
    // its default label and hides "Use default".
    stopPlaying(player, playingKey)
    AppPrefs.setSound(ctx, row.key, null)
    Live.showNotice("Back to the default sound.")
}

/**
 * A 36dp circular button that draws a 12dp play triangle, or a stop square while playing.
 */
@Composable
private fun PlayButton(playing: Boolean, onClick: () -> Unit) {
    val vc = LocalVc.current
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(vc.row)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        val draw: DrawScope.() -> Unit = {
            if (playing) {
                // The square is inset 10% on each side, so it covers 80% of the canvas, about
                // 9.6dp on a 12dp canvas.
                drawRect(
                    color = vc.accent,
                    topLeft = Offset(size.width * 0.1f, size.height * 0.1f),
                    size = Size(size.width * 0.8f, size.height * 0.8f)
                )
            } else {
                // The triangle runs from 20% across at the top, to the right edge at mid-height,
                // then back to 20% at the bottom.
                val p = Path().apply {
                    moveTo(size.width * 0.2f, 0f)
                    lineTo(size.width, size.height / 2f)
                    lineTo(size.width * 0.2f, size.height)
                    close()
                }
                drawPath(p, color = vc.accent)
            }
        }
        // The draw lambda captures playing and vc. Keying remember on both gives the Canvas a new
        // lambda whenever either one changes.
        Canvas(modifier = Modifier.size(12.dp), onDraw = remember(playing, vc) { draw })
    }
}

/**
 * Null or empty input gives "". An ISO timestamp with an offset is moved to the device's time zone
 * and formatted as day, short month, year and 24-hour time. A string that does not parse, such as
 * one without an offset, is shown unchanged.
 */
private fun shortTime(iso: String?): String {
    if (iso.isNullOrEmpty()) return ""
    return try {
        val inst = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        inst.format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm"))
    } catch (e: Exception) {
        iso
    }
}

/**
 * Runs on the screen's coroutine scope and sends the "ai_done" action with the given id. On
 * success it bumps reload, which restarts the fetch in AccountStatusScreen. On failure it shows
 * the server error, or a fixed text when there is none.
 */
private fun accountStatusScreenDone(scope: CoroutineScope, reload: MutableIntState, id: Long) {
    scope.launch {
        val r = SiteApi.accountStatus("ai_done", JSONObject().put("id", id))
        if (r.ok) reload.intValue += 1 else Live.showNotice(r.error ?: "Could not save.")
    }
}

@Composable
fun AccountStatusScreen() {
    val vc = LocalVc.current
    val scope = rememberCoroutineScope()
    // loading, error and data are set only by the fetch effect. reload is an int counter whose
    // changes trigger that effect.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    // Reloads the status whenever the reload counter changes.
    LaunchedEffect(reload.intValue) {
        // loading is raised on every fetch. The spinner still appears only while no snapshot
        // exists, so a reload does not blank out shown data.
        loading = true
        val r = SiteApi.accountStatus("get")
        loading = false
        // A failed reload keeps the previous snapshot on screen, because data is not cleared.
        if (r.ok) { data = r.json; error = null } else error = r.error
    }

    // id 0 is passed for "Mark all as done"
    fun done(id: Long) = accountStatusScreenDone(scope, reload, id)

    MenuPage("Account status") {
    Column(
        modifier = Modifier.fillMaxSize().padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
            // A local copy lets the null check smart-cast the delegated state.
            val d = data
            if (d == null) {
                // With no data yet, the page shows the spinner while loading and the error plus a
                // retry button after a failure. Bumping reload retries the fetch.
                if (loading) {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = vc.accent)
                    }
                } else {
                    Text(error ?: "Could not load.", color = vc.badgePendingText, fontSize = 14.sp)
                    TextButton(onClick = { reload.intValue++ }) { Text("Try again", color = vc.accent) }
                }
                // Returning from the Column lambda skips the report list when there is no
                // snapshot.
                return@Column
            }
            // optJSONArray gives null when the field is missing and optInt gives 0, so a partial
            // response still renders.
            val aiReports = d.optJSONArray("ai_reports")
            val aiTotal = d.optInt("ai_total", 0)

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Box(Modifier.weight(1f)) {
                    SectionTitle(if (aiTotal > 0) "Reported AI replies ($aiTotal)" else "Reported AI replies")
                }
                // "Mark all" appears only for two or more reports. A single report already has its
                // own "Done" button.
                if (aiTotal > 1) TextButton(onClick = { done(0L) }) { Text("Mark all as done", color = vc.accent, fontSize = 13.sp) }
            }

            if (aiReports == null || aiReports.length() == 0) {
                Hint("No reported AI replies. When a visitor flags a reply, it shows here and on the website's AI Agent page.")
            } else {
                Hint("Visitors flagged these replies. Improve your AI's System Prompt (Settings → AI Agent), then mark them as done.")
                for (i in 0 until aiReports.length()) {
                    val r = aiReports.getJSONObject(i)
                    MenuCard {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(shortTime(r.str("at")), color = vc.dim, fontSize = 12.sp)
                            // optString returns "" when the field is missing, and then the visitor
                            // block is skipped.
                            val q = r.optString("question")
                            if (q.isNotEmpty()) {
                                Text("VISITOR", color = vc.dim, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                Text(q, color = vc.text2, fontSize = 14.sp)
                            }
                            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(vc.badgePendingBg).padding(10.dp)) {
                                Text("AI", color = vc.badgePendingText, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                Text(r.optString("reply"), color = vc.badgePendingText, fontSize = 14.sp)
                            }
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                                // Marks only this report done, by its id, then the list reloads.
                                TextButton(onClick = { done(r.optLong("id")) }) { Text("Done", color = vc.accent, fontWeight = FontWeight.SemiBold) }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            Hint("Who reported is never shown to you. Questions? Email help@service.example.")
    }
    }
}
