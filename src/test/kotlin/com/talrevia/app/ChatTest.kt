/*
 * Drives a single chat screen end to end. The open helper signs in, has the stub report a visitor
 * online with one message, waits until Live knows the session, opens it, and waits for the
 * transcript to load. Each test then taps or types on the screen and waits on Live state, the
 * stub's visitor inbox, or both, because every step completes asynchronously.
 */
package com.talrevia.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest : StubTest() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun open(sid: String, text: String) {
        signIn()
        server.visitorOnline(sid)
        server.visitorMessage(sid, text)
        // The visitor's message arrives over the socket, so the session has to exist in Live
        // before it can be opened.
        waitUntil { Live.sessions[sid] != null }
        // Opens the chat through Live directly instead of tapping it in the list.
        Live.openChat(sid, false)
        // Loading the transcript is asynchronous, so assertions made before this wait would see an
        // empty chat.
        waitUntil { !Live.transcriptLoading }
    }
    private fun tap(t: String) = rule.onNodeWithText(t).performClick()
    /**
     * The compose box is found as the node that accepts text input, without relying on its label.
     */
    private fun type(t: String) = rule.onNode(hasSetTextAction()).performTextInput(t)

    @Test fun transcriptShown() {
        open("c1", "Hello there")
        rule.onNodeWithText("Hello there").assertExists()
    }

    @Test fun replyReachesVisitorAndComesBack() {
        open("c2", "Question")
        type("Hi from the agent"); tap("Send")
        // The first wait checks delivery to the visitor. The second checks that the message came
        // back into the transcript with replier set to agent.
        waitUntil { "Hi from the agent" in server.visitorInbox("c2") }
        waitUntil { Live.transcript.any { it.replier == "agent" && it.text == "Hi from the agent" } }
        rule.onNodeWithText("Hi from the agent").assertExists()
    }

    @Test fun claimHandBackEnd() {
        open("c3", "Help")
        // Claiming sets the session's assigned admin to this agent's id, and handing back clears
        // it to null.
        tap("Claim"); waitUntil { Live.sessions["c3"]?.assignedAdminId == Live.myAdminId() }
        tap("Hand back"); waitUntil { Live.sessions["c3"]?.assignedAdminId == null }
        // Ending the chat marks it closed and moves it into history. The compose box then
        // disappears, as the next check asserts.
        tap("End chat"); waitUntil { Live.openClosed && Live.history.any { it.sid == "c3" } }
        rule.onNode(hasSetTextAction()).assertDoesNotExist()
    }

    @Test fun banAndUnban() {
        open("c4", "Spam")
        tap("Ban IP")
        // Two nodes accept text here, so the ban reason field is told apart from the compose box
        // by also matching its "Reason" text.
        rule.onNode(hasSetTextAction() and hasText("Reason")).performTextInput("spam")
        // Live.banned is keyed by the visitor's IP address.
        tap("Ban"); waitUntil { Live.banned["203.0.113.7"] == true }
        // != true accepts both a false value and a removed key.
        tap("Unban IP"); waitUntil { Live.banned["203.0.113.7"] != true }
        rule.onNodeWithText("Ban IP").assertExists()
    }

    @Test fun quickReplyFilled() {
        open("c5", "Hi")
        // Gives the visitor a name and an email. The two remaining fields are left null.
        server.visitorInfo("c5", "Ann", "ann@shop.example", null, null)
        waitUntil { Live.sessions["c5"]?.visitorName == "Ann" }
        // Brace placeholders in a quick reply are filled from the session's visitor fields when
        // the reply is picked.
        Live.setQuickReplies(JSONArray().put(JSONObject().put("id", 1).put("text", "Hello {visitor_name} ({visitor_email})")))
        tap("Quick replies"); tap("Hello {visitor_name} ({visitor_email})")
        // The filled text lands in the compose box. It is not sent.
        rule.onNode(hasSetTextAction()).assertTextEquals("Hello Ann (ann@shop.example)")
    }

    @Test fun linkShownAsLink() {
        open("c6", "See https://shop.example/help")
        // Reads the first AnnotatedString from the node's semantics. A link annotation anywhere in
        // its full range shows that the URL was turned into a link.
        val t = rule.onNodeWithText("See https://shop.example/help").fetchSemanticsNode().config[SemanticsProperties.Text].first()
        assertTrue(t.getLinkAnnotations(0, t.length).isNotEmpty())
    }

    @Test fun startChatWithOnlineVisitor() {
        signIn()
        server.visitorOnline("c7", name = "Bo")
        waitUntil { Live.visitors["c7"] != null }
        // Follows the user's path: the Live tab, then the visitors section, then Start chat on the
        // listed visitor.
        tap("Live"); rule.onNodeWithText("Visitors online", substring = true).performClick(); tap("Start chat")
        type("Hello Bo"); tap("Send")
        // The session, the finished transcript load and the delivery to the visitor each arrive
        // asynchronously, so the test waits for all three.
        waitUntil { Live.sessions["c7"] != null && !Live.transcriptLoading && "Hello Bo" in server.visitorInbox("c7") }
        rule.onNodeWithText("Hello Bo").assertExists()
    }
}
