package com.talrevia.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// ── Host and menus ──

/** Shows the page on top of SettingsUi.stack. ‹ Back and the system back pop one page. */
@Composable
fun SettingsHost() {
    val top = SettingsUi.stack.lastOrNull() ?: return
    BackHandler { SettingsUi.back() }
    // Keyed on the depth and the id, so a page opened again starts fresh and loads again.
    key(SettingsUi.stack.size, top) {
        when (top) {
            SettingsUi.HOME -> SettingsMenu("Settings", listOf(
                SettingsUi.INSTALL to "Install: chat link and embed code", SettingsUi.WIDGET to "Chat widget",
                SettingsUi.AI to "AI Agent", SettingsUi.TEAMS to "Team", SettingsUi.BAN to "Banned IPs"))
            SettingsUi.WIDGET -> SettingsMenu("Chat widget", listOf(
                SettingsUi.BRANDING to "Branding", SettingsUi.PROMOTION to "Promotion",
                SettingsUi.PRECHAT to "Pre-chat form", SettingsUi.GREETING to "Greeting"))
            SettingsUi.AI -> SettingsMenu("AI Agent", listOf(SettingsUi.AI_SETTINGS to "AI settings", SettingsUi.PROMPT to "System prompt"))
            SettingsUi.INSTALL -> InstallScreen()
            SettingsUi.BRANDING -> BrandingScreen()
            SettingsUi.PROMOTION -> PromotionScreen()
            SettingsUi.PRECHAT -> PrechatScreen()
            SettingsUi.GREETING -> GreetingScreen()
            SettingsUi.AI_SETTINGS -> AiSettingsScreen()
            SettingsUi.PROMPT -> PromptScreen()
            SettingsUi.TEAMS -> TeamScreen()
            SettingsUi.BAN -> BanScreen()
            // Ids without a page (no logic for them yet) are popped again.
            else -> SettingsUi.back()
        }
    }
}

@Composable
private fun SettingsMenu(title: String, items: List<Pair<String, String>>) {
    val vc = LocalVc.current
    SettingsPage(title) {
        MenuCard {
            items.forEachIndexed { i, (id, label) ->
                if (i > 0) HorizontalDivider(color = vc.border)
                Row(Modifier.fillMaxWidth().clickable { SettingsUi.open(id) }.padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(label, color = vc.text, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    Text("›", color = vc.dim, fontSize = 18.sp)
                }
            }
        }
    }
}

// ── Shared pieces of the settings pages ──

/** A settings page: header with ‹ Back and the title, scrolling content, the notice bar at the bottom. */
@Composable
fun SettingsPage(title: String, content: @Composable ColumnScope.() -> Unit) {
    val vc = LocalVc.current
    Column(Modifier.fillMaxSize().background(vc.bg)) {
        Row(Modifier.fillMaxWidth().background(vc.panel).padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { SettingsUi.back() }) { Text("‹ Back", color = vc.accent, fontSize = 15.sp) }
            Text(title, color = vc.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        Box(Modifier.weight(1f)) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) { content() }
            Box(Modifier.align(Alignment.BottomCenter)) { NoticeBar() }
        }
    }
}

@Composable
fun Loading() {
    val vc = LocalVc.current
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = vc.accent) }
}

@Composable
fun Info(text: String, danger: Boolean = false) {
    val vc = LocalVc.current
    Text(text, color = if (danger) vc.badgePendingText else vc.text2, fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .background(if (danger) vc.badgePendingBg else vc.panel).padding(10.dp))
}

/** The whole row toggles, so the title can be tapped too. */
@Composable
fun SwitchRow(title: String, on: Boolean, onChange: (Boolean) -> Unit) {
    val vc = LocalVc.current
    Row(Modifier.fillMaxWidth().toggleable(on, role = Role.Switch, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = vc.text, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(checked = on, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = vc.accent, checkedThumbColor = vc.onAccent))
    }
}

@Composable
fun SmallButton(text: String, color: Color = LocalVc.current.btn2Text, onClick: () -> Unit) {
    val vc = LocalVc.current
    OutlinedButton(onClick = onClick, shape = RoundedCornerShape(20.dp), border = BorderStroke(1.dp, vc.btn2Border),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)) { Text(text, color = color, fontSize = 13.sp) }
}

/** While loading, the button shows a spinner and ignores taps. */
@Composable
fun PrimaryButton(text: String, loading: Boolean, onClick: () -> Unit) {
    val vc = LocalVc.current
    Button(onClick = onClick, enabled = !loading, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(containerColor = vc.accent, contentColor = vc.onAccent)) {
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = vc.onAccent, strokeWidth = 2.dp)
        else Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Characters as the server counts them: code points, so an emoji counts once. */
fun countChars(text: String): Int = text.codePointCount(0, text.length)

/** Keeps a page's server answer for the next opening (shown at once, and when offline). */
fun keepPage(key: String, res: SiteApi.Res) { res.json?.let { LcCache.savePage(key, it) } }

fun pageCopy(key: String): JSONObject? = LcCache.loadPage(key)

fun savedCopyNotice() = Live.showNotice("Can't reach Talrevia right now. Showing the copy saved on this phone.")

/**
 * The saved copy is shown at once, then the server's page. With a copy on screen, the server's
 * answer replaces the editable values only while snap() (the editable values) is unchanged.
 */
private suspend fun loadSettings(key: String, action: String, loading: MutableState<Boolean>, err: MutableState<String?>,
    snap: () -> String = { "" }, fill: (JSONObject, Boolean) -> Unit) {
    val cached = pageCopy(key)
    var shown = ""
    if (cached != null) { fill(cached, true); shown = snap(); loading.value = false }
    val r = SiteApi.lc(action)
    loading.value = false
    val j = r.json
    if (!r.ok || j == null) { if (cached == null) err.value = r.error else savedCopyNotice(); return }
    keepPage(key, r)
    fill(j, cached == null || snap() == shown)
}

@Composable
private fun Heading(text: String) = Text(text, color = LocalVc.current.text, fontWeight = FontWeight.Bold, fontSize = 15.sp)

/** Text to copy: selectable, in a fixed-width font. */
@Composable
private fun Code(text: String) {
    val vc = LocalVc.current
    SelectionContainer {
        Text(text, color = vc.text, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(vc.panel).padding(10.dp))
    }
}

@Composable
private fun Choices(options: List<Pair<String, String>>, value: String, onPick: (String) -> Unit) {
    val vc = LocalVc.current
    options.forEach { (v, label) ->
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).selectable(value == v, role = Role.RadioButton) { onPick(v) },
            verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = value == v, onClick = null)
            Text(label, color = vc.text, fontSize = 14.sp)
        }
    }
}

/** A one-line field with a "used / max" count under it. */
@Composable
private fun CountedField(label: String, value: String, max: Int, placeholder: String = "", lines: Int = 1, onChange: (String) -> Unit) {
    val vc = LocalVc.current
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) },
        placeholder = { if (placeholder.isNotEmpty()) Text(placeholder) }, singleLine = lines == 1, minLines = lines,
        modifier = Modifier.fillMaxWidth(),
        supportingText = { Text("${countChars(value)} / $max", color = if (countChars(value) > max) vc.badgePendingText else vc.dim, fontSize = 11.sp) })
}

private fun options(a: JSONArray?): List<Pair<String, String>> =
    (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it) }.map { it.optString("value") to it.optString("label") }

/** "2026-05-01T09:30:00Z" → "2026-05-01 09:30". */
private fun day(iso: String): String = iso.take(16).replace('T', ' ')

// ── Install ──

private fun fillInstall(
    link: MutableState<String>, linkKey: MutableState<String>, embed: MutableState<String>,
    aliasReady: MutableState<Boolean>, alias: MutableState<String>, aliasEdit: MutableState<String>,
    aliasNote: MutableState<String>, aliasPrefix: MutableState<String>,
    aliasMin: MutableState<Int>, aliasMax: MutableState<Int>, j: JSONObject?
) {
    if (j == null) return
    link.value = j.optString("link"); linkKey.value = j.optString("link_key"); embed.value = j.optString("embed")
    aliasReady.value = j.optBoolean("alias_ready"); alias.value = j.optString("alias"); aliasEdit.value = alias.value
    aliasNote.value = j.optString("alias_note"); aliasPrefix.value = j.optString("alias_prefix")
    aliasMin.value = j.optInt("alias_min", 3); aliasMax.value = j.optInt("alias_max", 30)
}

private suspend fun installationAliasSave(
    aliasEdit: MutableState<String>, aliasSaving: MutableState<Boolean>,
    link: MutableState<String>, linkKey: MutableState<String>, embed: MutableState<String>,
    aliasReady: MutableState<Boolean>, alias: MutableState<String>,
    aliasNote: MutableState<String>, aliasPrefix: MutableState<String>,
    aliasMin: MutableState<Int>, aliasMax: MutableState<Int>,
    aliasErr: MutableState<String?>
) {
    val r = SiteApi.lc("alias_save", JSONObject().put("alias", aliasEdit.value))
    // Cleared before branching so it resets on success and on every failure.
    aliasSaving.value = false
    // A bad_input error shows inline through aliasErr; other failures only raise a notice.
    if (r.ok) {
        fillInstall(link, linkKey, embed, aliasReady, alias, aliasEdit, aliasNote,
            aliasPrefix, aliasMin, aliasMax, r.json)
        keepPage("install_get", r)
        aliasErr.value = null
        // A missing or blank server message falls back to "Saved.".
        Live.showNotice(r.json?.optString("message").orEmpty().ifBlank { "Saved." })
    } else if (r.code == "bad_input") aliasErr.value = r.error
    else Live.showNotice(r.error)
}

@Composable
private fun InstallScreen() {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }; val err = remember { mutableStateOf<String?>(null) }
    val link = remember { mutableStateOf("") }; val linkKey = remember { mutableStateOf("") }; val embed = remember { mutableStateOf("") }
    val aliasReady = remember { mutableStateOf(false) }; val alias = remember { mutableStateOf("") }; val aliasEdit = remember { mutableStateOf("") }
    val aliasNote = remember { mutableStateOf("") }; val aliasPrefix = remember { mutableStateOf("") }
    val aliasMin = remember { mutableStateOf(3) }; val aliasMax = remember { mutableStateOf(30) }
    val aliasSaving = remember { mutableStateOf(false) }; val aliasErr = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        loadSettings("install_get", "install_get", loading, err, { aliasEdit.value }) { j, vals ->
            val typed = aliasEdit.value
            fillInstall(link, linkKey, embed, aliasReady, alias, aliasEdit, aliasNote, aliasPrefix, aliasMin, aliasMax, j)
            if (!vals) aliasEdit.value = typed
        }
    }
    SettingsPage("Install") {
        when {
            loading.value -> Loading()
            err.value != null -> Info(err.value ?: "", danger = true)
            else -> {
                Heading("Chat link")
                Hint("Share it anywhere: it opens your chat in the browser, no website needed.")
                Code(link.value)
                Heading("Link key")
                Code(linkKey.value)
                Heading("Embed code")
                Hint("Paste it into your website, just before </body>, on every page that shows the chat.")
                Code(embed.value)
                HorizontalDivider(color = LocalVc.current.border)
                Heading("Your own link name")
                if (!aliasReady.value) Info("Own link names are not switched on yet on this server. Please try again later.", danger = true)
                else {
                    if (aliasNote.value.isNotEmpty()) Hint(aliasNote.value)
                    Hint(aliasPrefix.value + aliasEdit.value.ifEmpty { linkKey.value })
                    OutlinedTextField(value = aliasEdit.value, onValueChange = { aliasEdit.value = it.trim(); aliasErr.value = null },
                        label = { Text("Link name") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                        supportingText = { Text("${countChars(aliasEdit.value)} / ${aliasMax.value} (at least ${aliasMin.value}; empty = use the link key)", fontSize = 11.sp) })
                    aliasErr.value?.let { Info(it, danger = true) }
                    PrimaryButton("Save link name", aliasSaving.value) {
                        aliasSaving.value = true
                        scope.launch { installationAliasSave(aliasEdit, aliasSaving, link, linkKey, embed, aliasReady, alias, aliasNote, aliasPrefix, aliasMin, aliasMax, aliasErr) }
                    }
                }
            }
        }
    }
}

// ── Branding ──

private fun brandingFill(
    ready: MutableState<Boolean>, max: MutableState<Int>, urlMax: MutableState<Int>, mode: MutableState<String>,
    prefix: MutableState<String>, text: MutableState<String>, url: MutableState<String>, j: JSONObject, vals: Boolean
) {
    ready.value = j.optBoolean("ready", true); max.value = j.optInt("max", 40); urlMax.value = j.optInt("url_max", 300)
    if (!vals) return
    mode.value = j.optString("mode", "default"); prefix.value = j.optString("prefix"); text.value = j.optString("text"); url.value = j.optString("url")
}

// Branding save. bad_input goes inline. Other save errors pop a notice.
private suspend fun saveBranding(
    mode: MutableState<String>,
    prefix: MutableState<String>,
    text: MutableState<String>,
    url: MutableState<String>,
    saving: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    max: MutableState<Int>,
    urlMax: MutableState<Int>,
    formErr: MutableState<String?>
) {
    // Only the text fields are trimmed before sending. Mode goes as it is.
    val b = JSONObject()
        .put("mode", mode.value)
        .put("prefix", prefix.value.trim())
        .put("text", text.value.trim())
        .put("url", url.value.trim())
    val r = SiteApi.lc("widget_branding_save", b)
    // Cleared before branching, so the saving flag drops on success and on every returned error.
    saving.value = false
    if (r.ok) {
        // Refill the form from the server's reply.
        r.json?.let {
            brandingFill(ready, max, urlMax, mode, prefix, text, url, it, true)
        }
        keepPage("widget_branding", r)
        // A missing or blank message in the reply falls back to "Saved."
        Live.showNotice(r.json?.optString("message").orEmpty().ifBlank { "Saved." })
    } else if (r.code == "bad_input") {
        // Shown inline, not as a popup.
        formErr.value = r.error
    } else {
        Live.showNotice(r.error)
    }
}

@Composable
private fun BrandingScreen() {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }; val err = remember { mutableStateOf<String?>(null) }
    val ready = remember { mutableStateOf(true) }; val max = remember { mutableStateOf(40) }; val urlMax = remember { mutableStateOf(300) }
    val mode = remember { mutableStateOf("default") }; val prefix = remember { mutableStateOf("") }
    val text = remember { mutableStateOf("") }; val url = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }; val formErr = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        loadSettings("widget_branding", "widget_branding_get", loading, err, { "${mode.value}|${prefix.value}|${text.value}|${url.value}" }) { j, vals ->
            brandingFill(ready, max, urlMax, mode, prefix, text, url, j, vals)
        }
    }
    SettingsPage("Branding") {
        when {
            loading.value -> Loading()
            err.value != null -> Info(err.value ?: "", danger = true)
            !ready.value -> Info("Branding is not switched on yet on this server. Please try again later.", danger = true)
            else -> {
                Hint("The small line under your chat window.")
                Choices(listOf("default" to "Powered by Talrevia", "custom" to "Your own line"), mode.value) { mode.value = it; formErr.value = null }
                if (mode.value == "custom") {
                    CountedField("Words before the link", prefix.value, max.value, "e.g. Chat by") { prefix.value = it.replace("\n", " "); formErr.value = null }
                    CountedField("Link text", text.value, max.value, "e.g. Shop Example") { text.value = it.replace("\n", " "); formErr.value = null }
                    OutlinedTextField(value = url.value, onValueChange = { url.value = it.trim().take(urlMax.value); formErr.value = null },
                        label = { Text("Link address (optional)") }, placeholder = { Text("https://shop.example") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
                }
                formErr.value?.let { Info(it, danger = true) }
                PrimaryButton("Save", saving.value) {
                    saving.value = true
                    scope.launch { saveBranding(mode, prefix, text, url, saving, ready, max, urlMax, formErr) }
                }
            }
        }
    }
}

// ── Pre-chat form ──

/** One optional field of the pre-chat form (key: email, phone or userid). */
data class PcField(val key: String, val label: String, val on: Boolean, val required: Boolean)

private fun prechatFill(
    rows: SnapshotStateList<PcField>, ready: MutableState<Boolean>,
    defFName: MutableState<String>, defFTitle: MutableState<String>, defFIntro: MutableState<String>, defFIntroReq: MutableState<String>,
    defMaxLabel: MutableState<Int>, defMaxTitle: MutableState<Int>, defMaxIntro: MutableState<Int>,
    draftEnabled: MutableState<Boolean>, draftGuest: MutableState<Boolean>,
    draftFName: MutableState<String>, draftFTitle: MutableState<String>, draftFIntro: MutableState<String>,
    j: JSONObject, vals: Boolean
) {
    ready.value = j.optBoolean("ready", true)
    defFName.value = j.optString("def_f_name"); defFTitle.value = j.optString("def_f_title")
    defFIntro.value = j.optString("def_f_intro"); defFIntroReq.value = j.optString("def_f_intro_req")
    defMaxLabel.value = j.optInt("max_label", 40); defMaxTitle.value = j.optInt("max_title", 60); defMaxIntro.value = j.optInt("max_intro", 300)
    if (!vals) return
    draftEnabled.value = j.optBoolean("on"); draftGuest.value = j.optBoolean("guest", true)
    draftFName.value = j.optString("f_name"); draftFTitle.value = j.optString("f_title"); draftFIntro.value = j.optString("f_intro")
    val a = j.optJSONArray("fields")
    rows.clear()
    for (i in 0 until (a?.length() ?: 0)) a?.optJSONObject(i)?.let {
        rows.add(PcField(it.optString("key"), it.optString("label"), it.optBoolean("on"), it.optBoolean("required")))
    }
}

// Pre-chat save of a prepared body. bad_input goes inline. Other save errors pop a notice.
private suspend fun savePrechat(
    b: JSONObject,
    saving: MutableState<Boolean>,
    rows: SnapshotStateList<PcField>,
    ready: MutableState<Boolean>,
    defFName: MutableState<String>,
    defFTitle: MutableState<String>,
    defFIntro: MutableState<String>,
    defFIntroReq: MutableState<String>,
    defMaxLabel: MutableState<Int>,
    defMaxTitle: MutableState<Int>,
    defMaxIntro: MutableState<Int>,
    draftEnabled: MutableState<Boolean>,
    draftGuest: MutableState<Boolean>,
    draftFName: MutableState<String>,
    draftFTitle: MutableState<String>,
    draftFIntro: MutableState<String>,
    formErr: MutableState<String?>
) {
    // The body goes out as prepared, with no trimming in this function.
    val r = SiteApi.lc("widget_prechat_save", b)
    // Cleared before branching, so the saving flag drops on success and on every returned error.
    saving.value = false
    if (r.ok) {
        // Refill the form from the server's reply.
        r.json?.let {
            prechatFill(rows, ready,
                defFName, defFTitle, defFIntro, defFIntroReq,
                defMaxLabel, defMaxTitle, defMaxIntro,
                draftEnabled, draftGuest, draftFName, draftFTitle, draftFIntro,
                it, true)
        }
        keepPage("widget_prechat", r)
        // A blank or missing message in the reply falls back to "Saved."
        Live.showNotice(r.json?.optString("message").orEmpty().ifBlank { "Saved." })
    } else if (r.code == "bad_input") {
        // Shown inline, not as a popup.
        formErr.value = r.error
    } else {
        Live.showNotice(r.error)
    }
}

@Composable
private fun PrechatScreen() {
    val vc = LocalVc.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }; val err = remember { mutableStateOf<String?>(null) }
    val rows = remember { mutableStateListOf<PcField>() }; val ready = remember { mutableStateOf(true) }
    val defFName = remember { mutableStateOf("") }; val defFTitle = remember { mutableStateOf("") }
    val defFIntro = remember { mutableStateOf("") }; val defFIntroReq = remember { mutableStateOf("") }
    val defMaxLabel = remember { mutableStateOf(40) }; val defMaxTitle = remember { mutableStateOf(60) }; val defMaxIntro = remember { mutableStateOf(300) }
    val draftEnabled = remember { mutableStateOf(false) }; val draftGuest = remember { mutableStateOf(true) }
    val draftFName = remember { mutableStateOf("") }; val draftFTitle = remember { mutableStateOf("") }; val draftFIntro = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }; val formErr = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        loadSettings("widget_prechat", "widget_prechat_get", loading, err,
            { "${draftEnabled.value}|${draftGuest.value}|${draftFName.value}|${draftFTitle.value}|${draftFIntro.value}|${rows.toList()}" }) { j, vals ->
            prechatFill(rows, ready, defFName, defFTitle, defFIntro, defFIntroReq, defMaxLabel, defMaxTitle, defMaxIntro,
                draftEnabled, draftGuest, draftFName, draftFTitle, draftFIntro, j, vals)
        }
    }
    val edit = { formErr.value = null }
    SettingsPage("Pre-chat form") {
        when {
            loading.value -> Loading()
            err.value != null -> Info(err.value ?: "", danger = true)
            !ready.value -> Info("The pre-chat form is not switched on yet on this server. Please try again later.", danger = true)
            else -> {
                Hint("A short form visitors fill in before the chat starts. Empty texts use the default shown in grey.")
                SwitchRow("Ask before the chat starts", draftEnabled.value) { draftEnabled.value = it; edit() }
                SwitchRow("Visitors may skip the form", draftGuest.value) { draftGuest.value = it; edit() }
                CountedField("Form title", draftFTitle.value, defMaxTitle.value, defFTitle.value) { draftFTitle.value = it.replace("\n", " "); edit() }
                CountedField("Form intro", draftFIntro.value, defMaxIntro.value,
                    if (draftGuest.value) defFIntro.value else defFIntroReq.value, lines = 3) { draftFIntro.value = it; edit() }
                CountedField("Name field label", draftFName.value, defMaxLabel.value, defFName.value) { draftFName.value = it.replace("\n", " "); edit() }
                rows.forEachIndexed { i, f ->
                    MenuCard {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            SwitchRow("Ask for ${f.key}", f.on) { rows[i] = f.copy(on = it); edit() }
                            if (f.on) {
                                CountedField("Label of ${f.key}", f.label, defMaxLabel.value) { rows[i] = f.copy(label = it.replace("\n", " ")); edit() }
                                SwitchRow("Required", f.required) { rows[i] = f.copy(required = it); edit() }
                            }
                        }
                    }
                }
                formErr.value?.let { Info(it, danger = true) }
                PrimaryButton("Save", saving.value) {
                    saving.value = true
                    val b = JSONObject().put("on", draftEnabled.value).put("guest", draftGuest.value)
                        .put("f_name", draftFName.value.trim()).put("f_title", draftFTitle.value.trim()).put("f_intro", draftFIntro.value.trim())
                        .put("fields", JSONArray(rows.map { JSONObject().put("key", it.key).put("label", it.label.trim()).put("on", it.on).put("required", it.required) }))
                    scope.launch {
                        savePrechat(b, saving, rows, ready, defFName, defFTitle, defFIntro, defFIntroReq, defMaxLabel, defMaxTitle, defMaxIntro,
                            draftEnabled, draftGuest, draftFName, draftFTitle, draftFIntro, formErr)
                    }
                }
                Text("Answers show in the chat's visitor details.", color = vc.dim, fontSize = 11.sp)
            }
        }
    }
}

// ── Greeting ──

private fun greetingFill(
    ready: MutableState<Boolean>, defText: MutableState<String>, maxMsg: MutableState<Int>, autoCfg: MutableState<JSONObject?>,
    enabled: MutableState<Boolean>, message: MutableState<String>, autoEnabled: MutableState<Boolean>, autoMin: MutableState<String>,
    j: JSONObject, vals: Boolean
) {
    ready.value = j.optBoolean("ready", true); defText.value = j.optString("def_text"); maxMsg.value = j.optInt("max", 300)
    // Null when the server offers no automatic opening; then its switch is hidden.
    autoCfg.value = j.optJSONObject("auto")
    if (!vals) return
    enabled.value = j.optBoolean("on"); message.value = j.optString("text")
    autoEnabled.value = j.optBoolean("auto_on"); autoMin.value = j.optInt("auto_min", 1).toString()
}

// Greeting save. bad_input goes inline. Other save errors pop a notice.
private suspend fun saveGreeting(
    leadMinutes: Int,
    enabled: MutableState<Boolean>,
    message: MutableState<String>,
    autoEnabled: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    defText: MutableState<String>,
    maxMsg: MutableState<Int>,
    autoCfg: MutableState<JSONObject?>,
    autoMin: MutableState<String>,
    formErr: MutableState<String?>
) {
    val b = JSONObject()
        .put("on", enabled.value)
        .put("text", message.value.trim())
        .put("auto_on", autoEnabled.value)
        .put("auto_min", leadMinutes)
    val r = SiteApi.lc("widget_greeting_save", b)
    // Cleared before branching, so the saving flag drops whatever the outcome.
    saving.value = false
    if (r.ok) {
        // Refill the form from the server's reply.
        r.json?.let {
            // Runs only when the reply carries JSON. Otherwise the form keeps its values, but the
            // notice still shows.
            greetingFill(ready, defText, maxMsg, autoCfg,
                enabled, message, autoEnabled, autoMin, it, true)
        }
        keepPage("widget_greeting", r)
        Live.showNotice(r.json?.optString("message").orEmpty().ifBlank { "Saved." })
    } else if (r.code == "bad_input") {
        // Shown inline, not as a popup.
        formErr.value = r.error
    } else {
        Live.showNotice(r.error)
    }
}

@Composable
private fun GreetingScreen() {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }; val err = remember { mutableStateOf<String?>(null) }
    val ready = remember { mutableStateOf(true) }; val defText = remember { mutableStateOf("") }
    val maxMsg = remember { mutableStateOf(300) }; val autoCfg = remember { mutableStateOf<JSONObject?>(null) }
    val enabled = remember { mutableStateOf(false) }; val message = remember { mutableStateOf("") }
    val autoEnabled = remember { mutableStateOf(false) }; val autoMin = remember { mutableStateOf("1") }
    val saving = remember { mutableStateOf(false) }; val formErr = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        loadSettings("widget_greeting", "widget_greeting_get", loading, err, { "${enabled.value}|${message.value}|${autoEnabled.value}|${autoMin.value}" }) { j, vals ->
            greetingFill(ready, defText, maxMsg, autoCfg, enabled, message, autoEnabled, autoMin, j, vals)
        }
    }
    SettingsPage("Greeting") {
        when {
            loading.value -> Loading()
            err.value != null -> Info(err.value ?: "", danger = true)
            !ready.value -> Info("Greetings are not switched on yet on this server. Please try again later.", danger = true)
            else -> {
                Hint("The first message a visitor sees in the chat. Empty = the default shown in grey.")
                SwitchRow("Show a greeting", enabled.value) { enabled.value = it; formErr.value = null }
                CountedField("Greeting text", message.value, maxMsg.value, defText.value, lines = 3) { message.value = it; formErr.value = null }
                autoCfg.value?.let { cfg ->
                    SwitchRow("Open the chat by itself", autoEnabled.value) { autoEnabled.value = it; formErr.value = null }
                    if (autoEnabled.value) OutlinedTextField(value = autoMin.value, onValueChange = { autoMin.value = it.filter(Char::isDigit).take(4); formErr.value = null },
                        label = { Text("Minutes on the page first") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                        supportingText = { Text("${cfg.optInt("min", 1)} to ${cfg.optInt("max", 60)} minutes", fontSize = 11.sp) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                }
                formErr.value?.let { Info(it, danger = true) }
                PrimaryButton("Save", saving.value) {
                    saving.value = true
                    scope.launch {
                        saveGreeting(autoMin.value.toIntOrNull() ?: 0, enabled, message, autoEnabled, saving, ready, defText, maxMsg, autoCfg, autoMin, formErr)
                    }
                }
            }
        }
    }
}

// ── AI settings ──

/**
 * Posts the three current values as one save.
 */
private suspend fun aiSettingsSave(mode: MutableState<String>, replyLanguage: MutableState<String>,
                       widgetLang: MutableState<String>, saving: MutableState<Boolean>) {
    val r = SiteApi.lc("ai_settings_save", JSONObject()
        .put("ai_mode", mode.value)
        .put("reply_language", replyLanguage.value)
        .put("widget_lang", widgetLang.value))
    // Cleared before the notice in every outcome, so saving never stays stuck on.
    saving.value = false
    Live.showNotice(if (r.ok) r.json?.optString("message") ?: "" else r.error)
}

@Composable
private fun AiSettingsScreen() {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }; val err = remember { mutableStateOf<String?>(null) }
    val mode = remember { mutableStateOf("") }; val replyLanguage = remember { mutableStateOf("") }; val widgetLang = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    var modes by remember { mutableStateOf(listOf<Pair<String, String>>()) }
    var langs by remember { mutableStateOf(listOf<Pair<String, String>>()) }
    LaunchedEffect(Unit) {
        loadSettings("ai_settings", "ai_settings_get", loading, err, { "${mode.value}|${replyLanguage.value}|${widgetLang.value}" }) { j, vals ->
            modes = options(j.optJSONArray("modes")); langs = options(j.optJSONArray("languages"))
            if (vals) { mode.value = j.optString("ai_mode"); replyLanguage.value = j.optString("reply_language"); widgetLang.value = j.optString("widget_lang") }
        }
    }
    SettingsPage("AI settings") {
        when {
            loading.value -> Loading()
            err.value != null -> Info(err.value ?: "", danger = true)
            else -> {
                Heading("Who answers")
                Choices(modes, mode.value) { mode.value = it }
                Heading("The AI replies in")
                Choices(langs, replyLanguage.value) { replyLanguage.value = it }
                Heading("Chat window language")
                Choices(langs, widgetLang.value) { widgetLang.value = it }
                PrimaryButton("Save", saving.value) {
                    saving.value = true
                    scope.launch { aiSettingsSave(mode, replyLanguage, widgetLang, saving) }
                }
            }
        }
    }
}

// ── System prompt ──

private suspend fun systemPromptSave(prompt: MutableState<String>, turns: MutableState<String>, saving: MutableState<Boolean>) {
    val r = SiteApi.lc("ai_prompt_save", JSONObject()
        .put("system_prompt", prompt.value)
        .put("history_turns", turns.value.toIntOrNull() ?: 20))
    saving.value = false
    if (r.ok) {
        // The field is replaced with the server's value, or 20 when absent.
        turns.value = (r.json?.optInt("history_turns", 20) ?: 20).toString()
        Live.showNotice(r.json?.optString("message").orEmpty())
    } else Live.showNotice(r.error)
}

@Composable
private fun PromptScreen() {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }; val err = remember { mutableStateOf<String?>(null) }
    val prompt = remember { mutableStateOf("") }; val turns = remember { mutableStateOf("20") }
    val saving = remember { mutableStateOf(false) }
    var max by remember { mutableIntStateOf(8000) }
    var turnsMax by remember { mutableIntStateOf(50) }
    LaunchedEffect(Unit) {
        loadSettings("ai_prompt", "ai_prompt_get", loading, err, { "${prompt.value}|${turns.value}" }) { j, vals ->
            max = j.optInt("prompt_max", 8000); turnsMax = j.optInt("turns_max", 50)
            if (vals) { prompt.value = j.optString("system_prompt"); turns.value = j.optInt("history_turns", 20).toString() }
        }
    }
    SettingsPage("System prompt") {
        when {
            loading.value -> Loading()
            err.value != null -> Info(err.value ?: "", danger = true)
            else -> {
                Hint("What your AI should know and how it should answer: your shop, your rules, your tone.")
                CountedField("Prompt", prompt.value, max, lines = 8) { prompt.value = it }
                OutlinedTextField(value = turns.value, onValueChange = { turns.value = it.filter(Char::isDigit).take(3) },
                    label = { Text("Earlier messages the AI reads") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    supportingText = { Text("1 to $turnsMax", fontSize = 11.sp) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                PrimaryButton("Save", saving.value) {
                    saving.value = true
                    scope.launch { systemPromptSave(prompt, turns, saving) }
                }
            }
        }
    }
}

// ── Team ──

private data class Member(
    val id: Long,
    val email: String,
    val name: String,
    val owner: Boolean,
    val status: String,
    val lastLogin: String,
    val me: Boolean,
)

private suspend fun teamAdd(name: String, email: String, pass: String, adding: MutableState<Boolean>, reload: MutableState<Int>) {
    val r = SiteApi.lc("team_add", JSONObject()
        .put("full_name", name).put("email", email).put("password", pass))
    Live.showNotice(if (r.ok) r.json?.optString("message").orEmpty() else r.error)
    // On failure adding stays true; on success reload increments so its observers see a change.
    if (r.ok) { adding.value = false; reload.value++ }
}

@Composable
private fun TeamScreen() {
    val vc = LocalVc.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }; val err = remember { mutableStateOf<String?>(null) }
    val members = remember { mutableStateListOf<Member>() }
    val reload = remember { mutableStateOf(0) }; val adding = remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }; var email by remember { mutableStateOf("") }; var pass by remember { mutableStateOf("") }
    LaunchedEffect(reload.value) {
        loadSettings("team_list", "team_list", loading, err) { j, _ ->
            val a = j.optJSONArray("members")
            members.clear()
            for (i in 0 until (a?.length() ?: 0)) a?.optJSONObject(i)?.let {
                members.add(Member(it.optLong("id"), it.optString("email"), it.optString("full_name"), it.optBoolean("owner"),
                    it.optString("status"), it.optString("last_login"), it.optLong("id") == Live.myAdminId()))
            }
        }
    }
    SettingsPage("Team") {
        when {
            loading.value -> Loading()
            err.value != null -> Info(err.value ?: "", danger = true)
            else -> {
                members.forEach { m ->
                    MenuCard {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(m.name.ifEmpty { m.email } + if (m.me) " (you)" else "", color = vc.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                if (m.owner) Text("Owner", color = vc.badgeHumanText, fontSize = 11.sp,
                                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(vc.badgeHumanBg).padding(horizontal = 6.dp, vertical = 2.dp))
                            }
                            Text(m.email, color = vc.text2, fontSize = 13.sp)
                            Text("${m.status.replaceFirstChar { it.uppercase() }} · last login ${if (m.lastLogin.isEmpty()) "never" else day(m.lastLogin)}", color = vc.dim, fontSize = 12.sp)
                        }
                    }
                }
                // Only the owner adds members; the server checks this too.
                if (Live.session?.ctype == "owner") {
                    if (!adding.value) SmallButton("Add a team member", vc.accent) { name = ""; email = ""; pass = ""; adding.value = true }
                    else {
                        Heading("New team member")
                        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Full name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(value = email, onValueChange = { email = it.trim() }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                        OutlinedTextField(value = pass, onValueChange = { pass = it }, label = { Text("Password") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                            visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                        Hint("They sign in to this app with this email and password.")
                        PrimaryButton("Add", false) { scope.launch { teamAdd(name.trim(), email, pass, adding, reload) } }
                        SmallButton("Cancel") { adding.value = false }
                    }
                }
            }
        }
    }
}

// ── Bans ──

/**
 * One ban entry.
 */
private data class BanRow(
    val id: Long, val ip: String, val reason: String,
    val by: String, val status: String, val count: Int,
    val bannedAt: String, val ends: String)

private suspend fun banUnban(row: BanRow, reload: MutableState<Int>) {
    val r = SiteApi.lc("ban_unban", JSONObject().put("id", row.id))
    if (r.ok) {
        // Strips the IPv4-mapped "::ffff:" prefix so the address matches its form in Live.banned.
        Live.banned.remove(row.ip.removePrefix("::ffff:"))
        Live.showNotice("IP ${row.ip} unbanned.")
        reload.value++
    } else Live.showNotice(r.error)
}

@Composable
private fun BanScreen() {
    val vc = LocalVc.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }; val err = remember { mutableStateOf<String?>(null) }
    val rows = remember { mutableStateListOf<BanRow>() }; val reload = remember { mutableStateOf(0) }
    LaunchedEffect(reload.value) {
        loadSettings("ban_list", "ban_list", loading, err) { j, _ ->
            val a = j.optJSONArray("bans")
            rows.clear()
            for (i in 0 until (a?.length() ?: 0)) a?.optJSONObject(i)?.let {
                rows.add(BanRow(it.optLong("id"), it.optString("ip_address"), it.optString("reason"), it.optString("by"),
                    it.optString("status"), it.optInt("count", 1), it.optString("banned_at"), it.optString("ends")))
            }
        }
    }
    SettingsPage("Banned IPs") {
        when {
            loading.value -> Loading()
            err.value != null -> Info(err.value ?: "", danger = true)
            rows.isEmpty() -> Info("No banned IPs. Ban an IP from a chat or from the visitors list.")
            else -> rows.forEach { b ->
                val active = b.status == "active"
                MenuCard {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(cleanIp(b.ip), color = vc.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            Text(if (active) "Banned" else "Lifted", color = if (active) vc.badgePendingText else vc.dim, fontSize = 12.sp)
                        }
                        if (b.reason.isNotEmpty()) Text(b.reason, color = vc.text2, fontSize = 13.sp)
                        Text("By ${b.by} · blocked ${b.count} ${if (b.count == 1) "time" else "times"}", color = vc.dim, fontSize = 12.sp)
                        Text("${day(b.bannedAt)} → ${day(b.ends)}", color = vc.dim, fontSize = 12.sp)
                        if (active) SmallButton("Unban", vc.accent) { scope.launch { banUnban(b, reload) } }
                    }
                }
            }
        }
    }
}
