/*
 * Tests the Live home screen: the visitors and chats lists, history with search and paging, the
 * overflow menu, and an offline restart. Each test starts signed in on the Live tab. Visitor
 * activity is produced through the stub server, and the tests wait on Live state or visible text
 * because updates arrive over the socket.
 */
package com.talrevia.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

class HomeTest : StubTest() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Runs before every test, so each one starts signed in on the Live tab.
     */
    @Before fun home() { signIn(); tap("Live") }

    /**
     * Polls until some node contains the text, including text inside a longer label.
     */
    private fun shows(text: String) = waitUntil { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Matches by substring, so a label that carries a count can be tapped by its prefix.
     */
    private fun tap(text: String) = rule.onNodeWithText(text, substring = true).performClick()

    @Test fun visitorOnlineShowsUnderVisitors() {
        server.visitorOnline("v-ann", name = "Ann Online")
        tap("Visitors online")
        shows("Ann Online")
        rule.onNodeWithText("Start chat").assertExists()
    }

    @Test fun chatShowsUnreadAndLastMessage() {
        server.visitorMessage("v-bo", "hello")
        server.visitorMessage("v-bo", "anyone there?")
        // "Chats (" matches the tab label followed by its count.
        tap("Chats (")
        // A chat row prefixes the visitor's last message with "Visitor: ".
        shows("Visitor: anyone there?")
        // Both messages are counted as unread for the chat.
        waitUntil { Live.unread["v-bo"] == 2 }
        rule.onNodeWithText("2").assertExists()
    }

    @Test fun endedChatInHistoryAndFoundBySearch() {
        server.visitorMessage("v-cy", "where are my blue shoes")
        // When the visitor leaves, the chat ends and moves into history.
        server.visitorLeave("v-cy")
        waitUntil { Live.history.any { it.sid == "v-cy" } }
        tap("History")
        shows("Visitor: where are my blue shoes")
        tap("Search")
        // "blue shoe" matches "blue shoes", so the search works on partial words.
        rule.onNodeWithText("Search ended chats").performTextInput("blue shoe")
        shows("where are my blue shoes")
        assertTrue(Live.searchHits.any { it.item.sid == "v-cy" })
    }

    @Test fun historyReachesOldestAfterChatEndsLive() {
        Live.logout()                                    // signed out, the cache wiped: the closed chats below are unknown
        // Ends 21 chats while signed out, so after sign-in history has to fetch them from the
        // server page by page.
        for (i in 1..21) { server.visitorMessage("old$i", "older chat $i"); server.visitorLeave("old$i") }
        signIn(); tap("Live")
        // One chat is ended while the app is live, putting it at the top of history.
        server.visitorMessage("v-end", "bye"); waitUntil { Live.sessions.containsKey("v-end") }
        server.visitorLeave("v-end"); waitUntil { Live.history.any { it.sid == "v-end" } }
        tap("History")
        // The newest of the older chats shows on the first page.
        shows("older chat 21")
        // Scrolls to the end of the loaded entries, which makes the list fetch older pages until
        // old1 arrives.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(Live.history.size)
        waitUntil { Live.history.any { it.sid == "old1" } }
        // The oldest chats each hold a single message, shown as "1 message".
        assertTrue(rule.onAllNodes(hasText("1 message")).fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun menuReachesEveryPage() {
        // Opens the ⋮ overflow menu, taps the item and waits for the page to settle.
        fun pick(item: String) { rule.onNodeWithText("⋮").performClick(); rule.onNodeWithText(item).performClick(); rule.waitForIdle() }
        for ((item, page) in listOf("Notifications" to MenuUi.NOTIFICATIONS, "Sounds" to MenuUi.SOUNDS, "Account status" to MenuUi.STATUS)) {
            // Each page is closed before the next pick, so the menu can be reached again.
            pick(item); assertEquals(page, MenuUi.page); shows(item); MenuUi.close()
        }
        // Settings opens with only its home entry on the stack. reset() clears it for the next
        // pick.
        pick("Settings"); assertEquals(listOf(SettingsUi.HOME), SettingsUi.stack.toList()); SettingsUi.reset()
        pick("About"); assertTrue(AboutUi.open); shows("About"); AboutUi.open = false
        server.visitorMessage("v-ed", "hi")
        waitUntil { Live.sessions.containsKey("v-ed") }
        // This is the confirmation dialog's button. Ending all chats empties the sessions map.
        pick("End all chats"); rule.onNodeWithText("End all").performClick()
        waitUntil { Live.sessions.isEmpty() }
        // Only checks that the confirmation dialog appears; it is not confirmed.
        pick("Hand back all chats"); rule.onNodeWithText("Hand back all chats?").assertExists()
    }

    @Test fun restartOfflineStillShowsChats() {
        server.visitorMessage("v-di", "kept offline")
        tap("Chats (")
        shows("kept offline")
        // Saves the session with a socket URL that the test expects to fail, so the restarted app
        // cannot connect.
        TokenStore.save(rule.activity, Live.session!!.copy(wsUrl = "ws://127.0.0.1:9/ws"))
        restartApp(rule)
        // The restarted app reads the saved session but stays offline.
        waitUntil { Live.conn == ConnState.OFF }
        // Chats cached before the restart are still listed while offline.
        shows("Offline"); shows("kept offline")
    }
}
