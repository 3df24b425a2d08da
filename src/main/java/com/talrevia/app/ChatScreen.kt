/*
 * Shows one chat: a header with its label and mode badge, a row of actions, a message list drawn
 * bottom-up that pages in older messages, and either a composer or an "ended" line. ChatScreen
 * takes the open chat from Live.openSid, or the visitor in ChatUi.starting when no chat is open,
 * and keys everything below it on the sid so remembered state starts fresh for each chat. Every
 * value shown is read from Live's observable state, and every action goes back through Live or
 * LiveFiles. Tapping a photo opens a full-screen viewer whose save button writes the image into
 * the gallery through MediaStore, asking for storage permission first when galleryNeedsPermission
 * says so.
 */
package com.talrevia.app

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Starting a chat with an online visitor who has none yet: Home shows ChatScreen() while [starting]
 *  is set; the first message (Live.startChat) opens the real chat. */
object ChatUi {
    /**
     * Observable state, so any screen reading it recomposes when it changes. Non-null means the
     * operator is composing a first message to this visitor.
     */
    var starting: Visitor? by mutableStateOf(null)

    /**
     * When a session already exists for the visitor's sid, that chat is opened instead, so a
     * second chat with the same visitor is not begun.
     */
    fun startWith(v: Visitor) {
        if (Live.sessions.containsKey(v.sid)) Live.openChat(v.sid, fromHistory = false) else starting = v
    }
}

/**
 * Each entry becomes one button in the emoji panel, and tapping it appends that emoji to the end
 * of the draft.
 */
private val EMOJI = listOf("😊", "👍", "🙏", "😀", "👋", "🎉", "❤️", "✅")

/**
 * An open chat always wins: startV counts only while Live.openSid is null. With neither an open
 * chat nor a starting visitor, nothing is drawn. key(sid) throws away the draft, dialogs and
 * scroll position when the sid changes.
 */
@Composable
fun ChatScreen() {
    val startV = ChatUi.starting.takeIf { Live.openSid == null }
    val sid = Live.openSid ?: startV?.sid ?: return
    key(sid) { ChatBody(sid, startV) }
}

/**
 * Draws a live chat, a history chat or a chat being started, depending on which of session,
 * history item and visitor are found for the sid.
 */
@Composable
private fun ChatBody(sid: String, startV: Visitor?) {
    val vc = LocalVc.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val s = Live.sessions[sid]
    // The history item is looked up in the history list first, then among the search hits, so a
    // chat opened from search still gets its details.
    val h = (Live.history.firstOrNull { it.sid == sid } ?: Live.searchHits.firstOrNull { it.item.sid == sid }?.item)
    val v = Live.visitors[sid] ?: startV
    // The label falls back from session to history item to visitor, and finally to "Visitor".
    val label = s?.getLabel() ?: h?.getLabel() ?: v?.getLabel() ?: "Visitor"
    val ip = s?.ip ?: h?.ip ?: v?.ip
    // A chat being started is never read-only, even if Live still flags the previous open chat as
    // closed or from history.
    val readOnly = startV == null && (Live.openClosed || Live.openIsHistory)
    val mine = s != null && s.assignedAdminId == Live.myAdminId()
    // A started chat is always writable. Any other chat is writable only when it is not read-only
    // and its transcript has finished loading.
    val canWrite = startV != null || (!readOnly && !Live.transcriptLoading)
    // In start mode, back only clears ChatUi.starting, because no chat exists yet to close.
    fun back() { if (startV != null) ChatUi.starting = null else Live.closeChat() }
    BackHandler { back() }
    var askBan by remember { mutableStateOf(false) }
    var big by remember { mutableStateOf<ChatMsg?>(null) }
    // A chat being started has no transcript, so Live.transcript is not shown for it.
    val msgs = if (startV != null) emptyList() else Live.transcript
    val list = rememberLazyListState()
    // The list is drawn bottom-up, so its last item is the oldest message: reaching it asks for older ones.
    LaunchedEffect(list) {
        // snapshotFlow emits only when the boolean changes, so loadOlder runs once each time the
        // top is reached rather than on every scroll frame. The olderMore, olderLoading and
        // transcriptLoading checks keep a request from starting while one is already under way or
        // when nothing older exists.
        snapshotFlow { val li = list.layoutInfo; li.totalItemsCount > 0 && (li.visibleItemsInfo.lastOrNull()?.index ?: -1) >= li.totalItemsCount - 1 && Live.olderMore && !Live.olderLoading && !Live.transcriptLoading }
            .collect { if (it) Live.loadOlder() }
    }
    Column(Modifier.fillMaxSize().background(vc.bg)) {
        Row(Modifier.fillMaxWidth().background(vc.panel).padding(horizontal = 6.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { back() }) { Text("‹ Back", color = vc.accent, fontSize = 15.sp) }
            Column(Modifier.weight(1f)) {
                Text(label, color = vc.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // "New chat" while starting and "Ended" for closed chats. Otherwise the badge
                // comes from the session's mode, or the history item's mode when no session
                // exists.
                val (mode, mb, mt) = when {
                    startV != null -> Triple("New chat", vc.row, vc.dim)
                    Live.openClosed -> Triple("Ended", vc.row, vc.dim)
                    else -> modeBadge(s?.mode ?: h?.mode, vc)
                }
                Text(mode, color = mt, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(mb).padding(horizontal = 6.dp, vertical = 1.dp))
            }
        }
        Row(Modifier.fillMaxWidth().background(vc.panel).horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Claim appears only when the chat is with the AI or waiting for a person and is not
            // assigned to this admin. Hand back appears only when the chat is assigned to this
            // admin. End chat appears for every writable live session.
            if (!readOnly && s != null) {
                if (s.mode in listOf("ai", "pending_human") && !mine) ActionButton("Claim", vc.accent) { Live.claim(sid) }
                if (mine) ActionButton("Hand back", vc.accent) { Live.handback(sid) }
                ActionButton("End chat", vc.badgePendingText) { Live.endChat(sid) }
            }
            // The IP is passed through cleanIp both for the ban lookup and for the actions, so the
            // ban state and the ban calls use the same key.
            if (ip != null) {
                if (Live.banned[cleanIp(ip)] == true) ActionButton("Unban IP", vc.accent) { Live.unbanIp(cleanIp(ip)) }
                else ActionButton("Ban IP", vc.badgePendingText) { askBan = true }
            }
        }
        if (Live.transcriptLoading && startV == null) LinearProgressIndicator(Modifier.fillMaxWidth(), color = vc.accent)
        Box(Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize(), state = list, reverseLayout = true, contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Index 0 sits at the bottom in a reversed layout, so it must be the newest
                // message. With 3 messages, i = 0 shows msgs[2] and i = 2 shows msgs[0].
                items(msgs.size) { i -> Bubble(sid, msgs[msgs.size - 1 - i]) { big = it } }
                // Coming after the messages, the spinner appears at the top of the screen, above
                // the oldest message.
                if (Live.olderLoading) item { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(20.dp), color = vc.accent, strokeWidth = 2.dp) } }
                if (startV != null) item { Text("Write the first message to start a chat with this visitor.", color = vc.dim, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) }
            }
            Box(Modifier.align(Alignment.BottomCenter)) { NoticeBar() }
        }
        if (readOnly) {
            Text("This chat has ended.", color = vc.dim, fontSize = 13.sp,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().background(vc.panel).padding(14.dp))
        } else Composer(sid, startV, canWrite, s, v, h)
    }
    // The IP is cleaned again here, so the dialog title and Live.banIp get the same form used by
    // the ban lookup.
    if (askBan && ip != null) BanDialog(cleanIp(ip)) { askBan = false }
    // The permission launcher is registered only while a photo is shown. A refused permission only
    // shows a notice and saves nothing.
    big?.let { m ->
        val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
            if (ok) scope.launch { saveToGallery(ctx, m) } else Live.showNotice("Allow storage access to save photos.")
        }
        Dialog(onDismissRequest = { big = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Column(Modifier.fillMaxSize().background(Color.Black)) {
                AsyncImage(photoModel(m), "Photo", Modifier.weight(1f).fillMaxWidth(), contentScale = ContentScale.Fit)
                Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    TextButton(onClick = { big = null }) { Text("Close", color = Color.White, fontSize = 15.sp) }
                    // When galleryNeedsPermission returns false, the save starts at once.
                    // Otherwise the save waits for the result of the permission request.
                    TextButton(onClick = {
                        if (galleryNeedsPermission(ctx)) perm.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE) else scope.launch { saveToGallery(ctx, m) }
                    }) { Text("Save to gallery", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
    }
}

/** Text, Send, the emoji panel, quick replies and the photo and file buttons. */
@Composable
private fun Composer(sid: String, startV: Visitor?, canWrite: Boolean, s: ChatSession?, v: Visitor?, h: HistoryItem?) {
    val vc = LocalVc.current
    val ctx = LocalContext.current
    // The draft survives recomposition but not a change of chat, because ChatScreen keys this
    // whole tree on the sid.
    var text by remember { mutableStateOf("") }
    val emojiOpen = remember { mutableStateOf(false) }
    var quickOpen by remember { mutableStateOf(false) }
    val field = remember { MutableInteractionSource() }
    // Every interaction of the text field is handed to ChatInputBarEmojiCollector together with
    // the emoji panel's open state.
    LaunchedEffect(field) { field.interactions.collect(ChatInputBarEmojiCollector(emojiOpen)) }
    // A cancelled picker returns a null Uri, which is ignored. A chosen photo or file is handed to
    // LiveFiles together with this chat's sid.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { u -> u?.let { LiveFiles.sendPhoto(ctx, sid, it) } }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { u -> u?.let { LiveFiles.sendFile(ctx, sid, it) } }
    if (emojiOpen.value) Row(Modifier.fillMaxWidth().background(vc.panel).horizontalScroll(rememberScrollState()).padding(horizontal = 6.dp)) {
        EMOJI.forEach { e -> TextButton(onClick = { text += e }) { Text(e, fontSize = 22.sp) } }
    }
    if (quickOpen) Column(Modifier.fillMaxWidth().heightIn(max = 220.dp).background(vc.panel).verticalScroll(rememberScrollState())) {
        Live.quickReplies.forEach { q ->
            Text(q.text, color = vc.text, fontSize = 14.sp, modifier = Modifier.fillMaxWidth().clickable {
                // Each visitor detail falls back from session to visitor to history item; the
                // phone has no history fallback. The filled-in reply replaces the whole draft
                // rather than being added to it.
                text = QuickFill(s?.visitorName ?: v?.visitorName ?: h?.visitorName, s?.visitorEmail ?: v?.visitorEmail ?: h?.visitorEmail,
                    s?.visitorPhone ?: v?.visitorPhone, s?.visitorUserid ?: v?.visitorUserid ?: h?.visitorUserid).apply(q.text)
                quickOpen = false
            }.padding(horizontal = 14.dp, vertical = 10.dp))
        }
    }
    Column(Modifier.fillMaxWidth().background(vc.panel).padding(horizontal = 8.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Photo and File are hidden while starting, because a chat must exist before anything
            // can be uploaded to it.
            if (startV == null) {
                TextButton(enabled = canWrite, onClick = { pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) { Text("📷 Photo", color = vc.text2, fontSize = 13.sp) }
                TextButton(enabled = canWrite, onClick = { pickFile.launch(arrayOf("*/*")) }) { Text("📎 File", color = vc.text2, fontSize = 13.sp) }
            }
            // Opening either panel closes the other, so at most one shows above the field.
            TextButton(onClick = { emojiOpen.value = !emojiOpen.value; quickOpen = false }) { Text("😊", fontSize = 16.sp) }
            if (Live.quickReplies.isNotEmpty()) TextButton(onClick = { quickOpen = !quickOpen; emojiOpen.value = false }) {
                Text("Quick replies", color = vc.text2, fontSize = 13.sp)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), enabled = canWrite, maxLines = 4, interactionSource = field,
                placeholder = { Text("Write a message…", color = vc.dim, fontSize = 14.sp) })
            // The draft and emoji panel are cleared only when the call returns true, so a refused
            // send keeps the text. A successful start also clears ChatUi.starting, so the screen
            // leaves start mode.
            TextButton(enabled = canWrite && text.isNotBlank(), onClick = {
                val ok = if (startV != null) Live.startChat(sid, text).also { if (it) ChatUi.starting = null } else Live.reply(sid, text)
                if (ok) { text = ""; emojiOpen.value = false }
            }) { Text("Send", color = vc.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}

@Composable
private fun ActionButton(text: String, color: Color, onClick: () -> Unit) {
    // The shared pill-shaped outlined button used in the action row.
    OutlinedButton(onClick = onClick, shape = RoundedCornerShape(20.dp), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) {
        Text(text, color = color, fontSize = 13.sp)
    }
}

/**
 * Days accepts digits only, at most four, so days.toInt() cannot throw and never exceeds 9999. An
 * empty value, or "0", gives 0, and the Ban button stays disabled.
 */
@Composable
private fun BanDialog(ip: String, close: () -> Unit) {
    var days by remember { mutableStateOf("7") }
    var reason by remember { mutableStateOf("") }
    AlertDialog(onDismissRequest = close, title = { Text("Ban $ip") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(days, { days = it.filter(Char::isDigit).take(4) }, label = { Text("Days") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(reason, { reason = it }, label = { Text("Reason") })
            }
        },
        confirmButton = { TextButton(enabled = (days.toIntOrNull() ?: 0) > 0, onClick = { Live.banIp(ip, days.toInt(), reason); close() }) { Text("Ban") } },
        dismissButton = { TextButton(onClick = close) { Text("Cancel") } })
}

/**
 * Matches a bare file name: no whitespace or slash, then a dot and a 2–5 character letter-or-digit
 * extension. "IMG_1234.jpg" matches and is not shown as a caption; "my photo.jpg" contains a
 * space, so it is shown.
 */
private val FILE_NAME = Regex("""^[^\s/]+\.[A-Za-z0-9]{2,5}$""")

/**
 * A local file, such as one still being sent, is preferred over the server path. A message with
 * neither gives null.
 */
private fun photoModel(m: ChatMsg): Any? = m.localPath?.let { File(it) } ?: m.pathUrl?.let { Live.imageUrl(it) }

/**
 * System messages are centred plain lines with no bubble. Only "ai" and "agent" get their own
 * colours; every other replier gets the visitor colours. Only "human" is aligned to the start.
 */
@Composable
private fun Bubble(sid: String, m: ChatMsg, onPhoto: (ChatMsg) -> Unit) {
    val vc = LocalVc.current
    val ctx = LocalContext.current
    if (m.replier == "system") {
        Text(m.text, color = vc.dim, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        return
    }
    val (bg, fg) = when (m.replier) {
        "ai" -> vc.bubbleAi to vc.bubbleAiText; "agent" -> vc.bubbleAgent to vc.bubbleAgentText; else -> vc.bubbleVisitor to vc.bubbleVisitorText
    }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (m.replier == "human") Alignment.Start else Alignment.End) {
        Text(replierLabel(m.replier), color = vc.dim, fontSize = 11.sp)
        Column(Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(14.dp)).background(bg).padding(10.dp)) {
            when (m.msgType) {
                "image" -> {
                    AsyncImage(photoModel(m), "Photo", Modifier.size(200.dp).clip(RoundedCornerShape(10.dp)).clickable { onPhoto(m) }, contentScale = ContentScale.Crop)
                    if (m.text.isNotBlank() && !FILE_NAME.matches(m.text)) LinkText(m.text, fg, 15.sp)
                    m.ocrText?.let { Text("Text in photo: $it", color = fg, fontSize = 12.sp) }
                }
                "file" -> {
                    // The name is tappable only when a URL exists and the file has not expired.
                    val url = m.fileUrl
                    Text("📎 ${m.text}", color = fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable(enabled = url != null && !m.expired) { if (url != null) openChatLink(ctx, url) })
                    // Joins the size and "expired" with " · ", dropping whichever is missing. With
                    // neither, the string is empty and no line is drawn.
                    val info = listOfNotNull(m.fileSize?.let { fileSizeText(it) }, if (m.expired) "expired" else null).joinToString(" · ")
                    if (info.isNotEmpty()) Text(info, color = fg, fontSize = 12.sp)
                }
                else -> LinkText(m.text, fg, 15.sp)
            }
            // A message with a client id but no server id has not been confirmed yet. Retry and
            // Remove act on it by that client id.
            val cid = m.clientId
            if (cid != null && m.id == null) {
                if (!m.failed) Text("Sending…", color = fg, fontSize = 11.sp)
                else Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Not sent", color = vc.badgePendingText, fontSize = 12.sp)
                    TextButton(onClick = { LiveFiles.retry(cid) }) { Text("Retry", color = fg, fontSize = 12.sp) }
                    TextButton(onClick = { LiveFiles.remove(sid, cid) }) { Text("Remove", color = fg, fontSize = 12.sp) }
                }
            }
        }
    }
}

/** Save a photo into the phone's gallery (Pictures/Talrevia) through MediaStore. */
private suspend fun saveToGallery(ctx: Context, m: ChatMsg) {
    val ok = withContext(Dispatchers.IO) {
        try {
            val path = m.localPath
            // A local copy is read from disk. Otherwise the image is downloaded through the shared
            // client. A non-success response gives null, and therefore false.
            val bytes = if (path != null) File(path).readBytes() else {
                val url = Live.imageUrl(m.pathUrl ?: return@withContext false)
                Api.http.newCall(Request.Builder().url(url).build()).execute().use { if (it.isSuccessful) it.body.bytes() else null }
            } ?: return@withContext false
            // The extension comes from the server path, lowercased: "u/a.PNG" gives "png". A path
            // with no dot falls back to "jpg", and a local-only photo uses "x.jpg", which also
            // gives "jpg".
            val ext = (m.pathUrl ?: "x.jpg").substringAfterLast('.', "jpg").lowercase()
            val cv = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "talrevia_${System.currentTimeMillis()}.$ext")
                put(MediaStore.Images.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "image/jpeg")
                // RELATIVE_PATH is set only on API 29 and later, so the Pictures/Talrevia folder
                // is used only there.
                if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Talrevia")
            }
            val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: return@withContext false
            // The save counts as done only when an output stream could be opened and written.
            ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } != null
        } catch (_: Exception) { false }
    }
    Live.showNotice(if (ok) "Photo saved to the gallery." else "Could not save the photo.")
}
