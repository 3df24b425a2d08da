/*
 * Compose UI tests that launch MainActivity against the stub server provided by StubTest. Most
 * tests sign in first, then reach a page either by setting UI state directly or through server
 * calls, and finally wait on visible text. They wait because replies from the stub arrive
 * asynchronously and are not drawn by the time the call returns.
 */
package com.talrevia.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** Account status, About (updates, app info, saved chats, delete account) and the update gate. */
class AccountTest : StubTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The application context is looked up on each access. It is only used for the system
     * clipboard.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Matches by substring, so a phrase inside a longer sentence also counts. The helper polls
     * through StubTest's waitUntil until a matching node exists.
     */
    private fun waitForText(text: String) = waitUntil {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun accountStatusListsReportsAndDoneRemovesOne() {
        // Both reports are seeded before sign-in, so the status page finds exactly two when it
        // loads.
        server.reportAiReply("Do you ship to Oslo?", "We only ship on Mars.")
        server.reportAiReply("Open on Sunday?", "Always, at 3 am.")
        signIn()
        MenuUi.open(MenuUi.STATUS)
        waitForText("Reported AI replies (2)")
        // Takes the first Done button. The assertion below expects that button to belong to the
        // first report, so the list must keep reporting order.
        rule.onAllNodes(androidx.compose.ui.test.hasText("Done"))[0].performClick()
        waitForText("Reported AI replies (1)")
        rule.onNodeWithText("We only ship on Mars.").assertDoesNotExist()
    }

    @Test
    fun aboutFindsNewerVersionCopiesInfoAndClearsChats() {
        // A latest code of 9 is above the installed code (1, per the copied info below), so an
        // update is offered. minCode 0 means no update is forced.
        server.setVersions(latestCode = 9, latestName = "2.0", minCode = 0)
        signIn()
        // Opens About by setting its state directly instead of going through the menu.
        AboutUi.open = true
        rule.onNodeWithText("Check for updates").performClick()
        waitForText("Version 2.0 is available.")
        rule.onNodeWithText("Update now").assertExists()
        // The button sits below the fold, so it is scrolled into view before the click.
        rule.onNodeWithText("Copy app info").performScrollTo().performClick()
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The copied text starts with the app name, then the version name and the version code in
        // parentheses.
        assertTrue(clip.getItemAt(0).text.startsWith("Talrevia 1.0 (1)"))
        rule.onNodeWithText("Clear saved chats on this phone").performClick()
        // This is the confirmation dialog's button. The notice is set synchronously on the click,
        // so it is checked without waiting.
        rule.onNodeWithText("Clear").performClick()
        assertEquals("Saved chats cleared. Loading them again…", Live.notice)
    }

    @Test
    fun ownerDeleteRequestAnswersWithTheEmail() {
        signIn()
        AboutUi.open = true
        rule.onNodeWithText("Delete account").performScrollTo().performClick()
        // The wrong password is tried first. After the server rejects it, the form keeps its
        // fields, which is why the password is replaced later rather than typed again.
        rule.onNodeWithText("Password").performTextInput("wrong")
        rule.onNodeWithText("Type DELETE to confirm").performTextInput("DELETE")
        rule.onNodeWithText("Send the email").performClick()
        waitForText("Wrong password.")
        // performTextReplacement overwrites the earlier "wrong" input instead of appending to it.
        rule.onNodeWithText("Password").performTextReplacement("owner-pass")
        rule.onNodeWithText("Send the email").performClick()
        waitForText("Check your email")
        // A substring match is used because the sentence continues past the address.
        rule.onNodeWithText("We sent a link to owner@shop.example", substring = true).assertExists()
    }

    @Test
    fun requiredVersionBlocksUntilLifted() {
        signIn()
        // The update notice is pushed over the live socket, as if the server had raised the
        // minimum version.
        server.broadcast(JSONObject().put("type", "app_update_required").put("latest_code", 9).put("latest_name", "2.0"))
        waitForText("Please update Talrevia")
        // While the gate is up, the app drops its connection.
        assertEquals(ConnState.OFF, Live.conn)
        rule.onNodeWithText("Check again").performClick()
        // Check again asks the stub for versions again. The stub's minimum was never raised, so
        // the gate lifts and the socket reconnects.
        waitUntil { AppUpdate.required == null && Live.conn == ConnState.ONLINE }
        rule.onNodeWithText("Please update Talrevia").assertDoesNotExist()
    }
}
