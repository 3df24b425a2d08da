/*
 * Draws Home: a connection indicator, a menu, three tabs (Live, History and Search) and a notice
 * bar, and hands over to ChatScreen while a visitor chat is being started. The selected tab is
 * file-level state rather than remembered state, so it outlasts Home leaving composition. Rows
 * read their data from Live's observable lists and open chats through Live.openChat, whose second
 * argument says whether the chat came from history; visitors without a chat go through
 * ChatUi.startWith. History and search pages are fetched by a shared footer that asks for the next
 * page when it comes into view, and search waits for a pause in typing before it asks. Owner-only
 * mass actions go through a confirmation dialog driven by the ask state.
 */
package com.talrevia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Home's top tab (0 = live, 1 = history, 2 = search); kept while a chat is open on top of Home. */
private var homeTab by mutableIntStateOf(0)

/** Home: the live chats and visitors online, history, search over closed chats, and the menu. */
@Composable
fun HomeScreen() {
    // A visitor picked to start a chat with: the chat screen takes over until the chat exists.
    if (ChatUi.starting != null) { ChatScreen(); return }
    val vc = LocalVc.current
    var ask by remember { mutableStateOf<String?>(null) }     // the mass action awaiting confirmation
    Column(Modifier.fillMaxSize().background(vc.bg)) {
        UpdateBanner()
        Row(Modifier.fillMaxWidth().background(vc.panel).padding(start = 14.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            TalreviaWordmark(22.dp)
            Spacer(Modifier.weight(1f))
            // The when covers the three ConnState values, and each one gets its own dot colour and
            // label.
            val (dot, label) = when (Live.conn) {
                ConnState.ONLINE -> vc.accent to "Online"
                ConnState.CONNECTING -> vc.dim to "Connecting…"
                ConnState.OFF -> vc.offline to "Offline"
            }
            Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
            Spacer(Modifier.width(6.dp))
            Text(label, color = vc.text2, fontSize = 13.sp)
            // The menu reports "end" or "handback", which opens the confirmation dialog below.
            HomeMenu { ask = it }
        }
        Row(Modifier.fillMaxWidth().background(vc.panel).padding(horizontal = 8.dp)) {
            Tab("Live", homeTab == 0) { homeTab = 0 }
            Tab("History", homeTab == 1) { homeTab = 1 }
            Tab("Search", homeTab == 2) { homeTab = 2 }
        }
        Box(Modifier.weight(1f)) {
            // Any tab value other than 0 or 1 shows Search.
            when (homeTab) {
                0 -> LiveTab()
                1 -> HistoryTab()
                else -> SearchTab()
            }
            Box(Modifier.align(Alignment.BottomCenter)) { NoticeBar() }
        }
    }
    // Any value other than "end" is treated as hand back. ask is cleared before the call, so the
    // dialog closes at once.
    ask?.let { what ->
        val end = what == "end"
        AlertDialog(onDismissRequest = { ask = null },
            title = { Text(if (end) "End all chats?" else "Hand back all chats?") },
            text = { Text(if (end) "Every open chat ends now. Visitors can start a new one." else "Every chat goes back to the AI.") },
            confirmButton = { TextButton(onClick = {
                ask = null; if (end) Live.endAllChats() else Live.handbackAllChats()
            }) { Text(if (end) "End all" else "Hand back all", color = vc.accent) } },
            dismissButton = { TextButton(onClick = { ask = null }) { Text("Cancel", color = vc.dim) } })
    }
}

/**
 * Each item closes the menu before running its action. The two mass actions are listed only when
 * Live.isOwner() is true.
 */
@Composable
private fun HomeMenu(onAsk: (String) -> Unit) {
    val vc = LocalVc.current
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) { Text("⋮", color = vc.text, fontSize = 20.sp) }
        DropdownMenu(open, { open = false }) {
            @Composable fun item(t: String, f: () -> Unit) =
                DropdownMenuItem(text = { Text(t) }, onClick = { open = false; f() })
            item("Notifications") { MenuUi.open(MenuUi.NOTIFICATIONS) }
            item("Sounds") { MenuUi.open(MenuUi.SOUNDS) }
            item("Account status") { MenuUi.open(MenuUi.STATUS) }
            item("Settings") { SettingsUi.open(SettingsUi.HOME) }
            item("About") { AboutUi.open = true }
            if (Live.isOwner()) {
                item("End all chats") { onAsk("end") }
                item("Hand back all chats") { onAsk("handback") }
            }
            item("Log out") { Live.logout() }
        }
    }
}

/**
 * weight(1f) makes the three tabs share the row equally. The selected tab is bold and in the
 * accent colour.
 */
@Composable
private fun RowScope.Tab(text: String, on: Boolean, onClick: () -> Unit) {
    val vc = LocalVc.current
    Box(Modifier.weight(1f).clickable(onClick = onClick).padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
        Text(text, color = if (on) vc.accent else vc.dim, fontSize = 14.sp,
            fontWeight = if (on) FontWeight.Bold else FontWeight.Normal)
    }
}

/**
 * Both lists are sorted newest first by comparing the time fields as strings; a null sorts as "",
 * which puts it last. The pill counts use the full lists.
 */
@Composable
private fun LiveTab() {
    val vc = LocalVc.current
    val ctx = LocalContext.current
    val chats = Live.sessions.values.sortedByDescending { it.lastActivity ?: "" }
    val online = Live.visitors.values.sortedByDescending { it.onlineAt ?: "" }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The selected section is kept in HomeUi rather than here, so it stays set when Home
            // redraws.
            Pill("Chats (${chats.size})", HomeUi.liveSection == 0) { HomeUi.setLiveSection(ctx, 0) }
            Pill("Visitors online (${online.size})", HomeUi.liveSection == 1) { HomeUi.setLiveSection(ctx, 1) }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            if (HomeUi.liveSection == 0) {
                if (chats.isEmpty()) item { Empty("No live chats right now.") }
                // Rows are keyed by sid, so each row's state follows its chat when the order
                // changes.
                items(chats, key = { it.sid }) { s -> ChatRow(s) }
            } else {
                if (online.isEmpty()) item { Empty("No visitors on your website right now.") }
                items(online, key = { it.sid }) { v -> VisitorRow(v) }
            }
        }
    }
}

/** A chat's mode as its badge: the label, its background and its text colour. */
fun modeBadge(mode: String?, vc: VcColors): Triple<String, Color, Color> = when (mode) {
    "ai" -> Triple("AI", vc.badgeAiBg, vc.badgeAiText)
    "pending_human" -> Triple("Waiting for a person", vc.badgePendingBg, vc.badgePendingText)
    else -> Triple("With an agent", vc.badgeHumanBg, vc.badgeHumanText)
}

/**
 * Unread defaults to 0 when Live.unread has no entry for the sid. The Banned badge uses cleanIp,
 * like the ban lookups in the chat screen.
 */
@Composable
private fun ChatRow(s: ChatSession) {
    val vc = LocalVc.current
    val (mode, bg, fg) = modeBadge(s.mode, vc)
    val n = Live.unread[s.sid] ?: 0
    ListRow(s.getLabel(), relTime(s.lastActivity), lastLine(s.lastReplier, s.lastMessage), n,
        { Live.openChat(s.sid, false) }) {
        Badge(mode, bg, fg)
        if (s.directLink) Badge("Link", vc.linkBg, vc.linkText)
        if (Live.banned[cleanIp(s.ip)] == true) Badge("Banned", vc.badgePendingBg, vc.badgePendingText)
    }
}

/**
 * "Open chat" or "Start chat" depends on whether a session exists for the sid. ChatUi.startWith
 * checks this again when tapped.
 */
@Composable
private fun VisitorRow(v: Visitor) {
    val vc = LocalVc.current
    val hasChat = Live.sessions.containsKey(v.sid)
    Row(Modifier.fillMaxWidth().border(0.5.dp, vc.border).padding(start = 14.dp, end = 6.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(v.getLabel(), color = vc.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, false))
                if (Live.banned[cleanIp(v.ip)] == true) Badge("Banned", vc.badgePendingBg, vc.badgePendingText)
            }
            // Missing country or IP is dropped, and so is an empty relative time, so no stray " ·
            // " appears.
            Text(listOfNotNull(v.country, cleanIp(v.ip), relTime(v.onlineAt).takeIf { it.isNotEmpty() }).joinToString(" · "),
                color = vc.dim, fontSize = 12.sp, maxLines = 1)
            v.page?.let { Text(it, color = vc.dim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        TextButton(onClick = { if (hasChat) Live.openChat(v.sid, false) else ChatUi.startWith(v) }) {
            Text(if (hasChat) "Open chat" else "Start chat", color = vc.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun HistoryTab() {
    // Refreshes each time the History tab enters composition, and calls Live.historyClosed when it
    // leaves.
    DisposableEffect(Unit) {
        Live.refreshHistory()
        onDispose { Live.historyClosed() }
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // The empty text waits until loading ends, so it does not show while the first page is on
        // its way.
        if (Live.history.isEmpty() && !Live.historyLoading) item { Empty("No ended chats yet.") }
        items(Live.history, key = { it.sid }) { h -> HistoryRow(h, null) }
        more(Live.historyMore, Live.historyLoading, Live.history.size) { Live.loadHistory(false) }
    }
}

@Composable
private fun SearchTab() {
    val vc = LocalVc.current
    // Starts from the last query sent, so the text survives switching tabs.
    var q by remember { mutableStateOf(Live.searchQ) }
    // Ask once typing pauses; a query already answered is not asked again.
    LaunchedEffect(q) {
        // Each change of q cancels the previous effect while it waits in delay, so only text left
        // unchanged for 300 ms reaches Live.searchChats. A query that was answered with no hits,
        // and has nothing in flight, is sent again.
        if (q.trim() == Live.searchQ && (Live.searchHits.isNotEmpty() || Live.searching)) return@LaunchedEffect
        delay(300)
        Live.searchChats(q)
    }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth().padding(12.dp), singleLine = true,
            label = { Text("Search ended chats") })
        LazyColumn(Modifier.fillMaxSize()) {
            val t = q.trim()
            when {
                // Below 3 characters only the prompt is shown for status, although any hits in
                // Live.searchHits are still listed below it.
                t.length < 3 -> item { Empty("Type at least 3 characters.") }
                // "No chats found" needs the field to match the answered query, so it does not
                // flash while a new query is still waiting out its delay.
                Live.searchHits.isEmpty() && !Live.searching && t == Live.searchQ -> item { Empty("No chats found.") }
            }
            items(Live.searchHits, key = { it.item.sid }) { h -> HistoryRow(h.item, h.snippet) }
            more(Live.searchMore, Live.searching, Live.searchHits.size) { Live.searchNext() }
        }
    }
}

/** A footer that asks for the next page once it scrolls into view (again after a reconnect). */
private fun LazyListScope.more(more: Boolean, loading: Boolean, size: Int, next: () -> Unit) {
    // No footer is drawn when there is nothing more and nothing loading.
    if (!more && !loading) return
    item {
        val vc = LocalVc.current
        // Runs when the footer first appears, and again whenever the list size or the connection
        // state changes while the footer is on screen. A reconnect therefore retries the page.
        LaunchedEffect(size, Live.conn) { next() }
        Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
            if (loading) CircularProgressIndicator(Modifier.size(22.dp), color = vc.accent, strokeWidth = 2.dp)
            else TextButton(onClick = next) { Text("Load more", color = vc.accent, fontSize = 13.sp) }
        }
    }
}

/**
 * A search snippet, when present, replaces the last-message line. History rows never show an
 * unread count and open with fromHistory set to true.
 */
@Composable
private fun HistoryRow(h: HistoryItem, snippet: String?) {
    val vc = LocalVc.current
    ListRow(h.getLabel(), relTime(h.endedAt), snippet ?: lastLine(h.lastReplier, h.lastMessage), 0,
        { Live.openChat(h.sid, true) }) {
        // The count is singular only for 1: "1 message", but "0 messages" and "2 messages".
        Text(listOfNotNull(h.agentName, "${h.msgCount} message" + if (h.msgCount == 1) "" else "s").joinToString(" · "), color = vc.dim, fontSize = 12.sp)
        if (h.directLink) Badge("Link", vc.linkBg, vc.linkText)
    }
}

/**
 * A null or blank message gives no line. The text is prefixed with "who: " unless replierLabel
 * returns an empty string.
 */
private fun lastLine(replier: String?, text: String?): String? {
    val t = text?.takeIf { it.isNotBlank() } ?: return null
    val who = replierLabel(replier)
    return if (who.isEmpty()) t else "$who: $t"
}

/**
 * Counts above 99 show as "99+", and a count of 0 or less shows no bubble.
 */
@Composable
private fun ListRow(title: String, time: String, line: String?, unread: Int, onClick: () -> Unit,
                    marks: @Composable RowScope.() -> Unit) {
    val vc = LocalVc.current
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).border(0.5.dp, vc.border)
        .padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = vc.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Text(time, color = vc.dim, fontSize = 12.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp), content = marks)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(line ?: "", color = vc.text2, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f))
            if (unread > 0) Text(if (unread > 99) "99+" else "$unread", color = vc.onAccent, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 8.dp).clip(RoundedCornerShape(10.dp))
                    .background(vc.accent).padding(horizontal = 7.dp, vertical = 1.dp))
        }
    }
}

/**
 * A small rounded label for the mode, Link and Banned marks.
 */
@Composable
private fun Badge(text: String, bg: Color, fg: Color) {
    Text(text, color = fg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(bg).padding(horizontal = 6.dp, vertical = 2.dp))
}

/**
 * A section toggle: accent background when selected, the secondary button colours otherwise.
 */
@Composable
private fun Pill(text: String, on: Boolean, onClick: () -> Unit) {
    val vc = LocalVc.current
    Text(text, color = if (on) vc.onAccent else vc.btn2Text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(if (on) vc.accent else vc.btn2Bg)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp))
}

/**
 * The placeholder line shown when a list has no rows.
 */
@Composable
private fun Empty(text: String) {
    Text(text, color = LocalVc.current.dim, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(24.dp))
}
