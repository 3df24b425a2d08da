package com.talrevia.app

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** Each settings page against the stand-in: opened through the menus, changed, saved, and the change there after reopening. */
class SettingsTest : StubTest() {
    /**
     * Launches MainActivity for each test, and every Compose query below goes through this rule.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun start() { signIn() }

    /**
     * Idles the main looper until at least one node carries the text, or fails after 8 s. With sub
     * set to true, part of a node's text is enough to match.
     */
    private fun seen(text: String, sub: Boolean = false) =
        waitUntil(8000) { rule.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The index i picks among nodes with the same text, as with the second "German" in aiSettings.
     * Scrolling first brings rows that are off screen into view before the click.
     */
    private fun tap(text: String, i: Int = 0) { seen(text); rule.onAllNodesWithText(text)[i].performScrollTo().performClick() }

    /**
     * The field is found by its label text, and performTextReplacement replaces its whole content,
     * so an earlier value never mixes with the new one.
     */
    private fun type(label: String, text: String) { seen(label); rule.onNodeWithText(label).performScrollTo().performTextReplacement(text) }

    /** Opens Settings and follows the menu rows; `ready` is a text the page shows once loaded. */
    private fun open(ready: String, vararg path: String) {
        // Navigation state is reset and the settings home opened before the path is tapped, so
        // each open starts from the home menu whichever page was showing.
        SettingsUi.reset(); SettingsUi.open(SettingsUi.HOME)
        path.forEach { tap(it) }
        seen(ready)
    }

    @Test fun install() {
        val menu = "Install: chat link and embed code"
        open("Link name", menu)
        // The "!" in "ab!" falls outside letters, digits and dashes, so the first save is expected
        // to be refused with the rule shown.
        type("Link name", "ab!")
        tap("Save link name")
        seen("Use only letters a-z, digits and dashes", sub = true)
        type("Link name", "my-shop")
        tap("Save link name")
        seen("Link name saved.")
        // Reopening the page checks that the name was stored: the page is expected to show a link
        // containing /c/my-shop.
        open("Link name", menu)
        seen("/c/my-shop", sub = true)
    }

    @Test fun branding() {
        open("Powered by Talrevia", "Chat widget", "Branding")
        tap("Your own line")
        type("Link text", "Shop Example")
        type("Link address (optional)", "https://shop.example")
        tap("Save")
        seen("Branding saved.")
        open("Powered by Talrevia", "Chat widget", "Branding")
        seen("Shop Example")
        // The chosen radio row must also be restored, not just the text it saved.
        rule.onNodeWithText("Your own line").assertIsSelected()
    }

    @Test fun promotion() {
        open("Views and taps", "Chat widget", "Promotion")
        type("Line of text next to the ✕ (optional)", "Spring sale")
        tap("Save")
        seen("Promotion saved.")
        open("Views and taps", "Chat widget", "Promotion")
        seen("Spring sale")
    }

    @Test fun prechat() {
        open("Form title", "Chat widget", "Pre-chat form")
        // Tapping the switch turns the form on; assertIsOn after reopening checks that this state
        // was saved.
        tap("Ask before the chat starts")
        type("Form title", "Hello there")
        tap("Save")
        seen("Pre-chat form saved.")
        open("Form title", "Chat widget", "Pre-chat form")
        seen("Hello there")
        rule.onNodeWithText("Ask before the chat starts").assertIsOn()
    }

    @Test fun greeting() {
        open("Greeting text", "Chat widget", "Greeting")
        type("Greeting text", "Welcome to the shop!")
        tap("Open the chat by itself")
        type("Minutes on the page first", "5")
        tap("Save")
        seen("Greeting saved.")
        open("Greeting text", "Chat widget", "Greeting")
        seen("Welcome to the shop!"); seen("5")
    }

    @Test fun aiSettings() {
        open("Who answers", "AI Agent", "AI settings")
        tap("Only people answer (AI off)")
        // "German" appears on at least two rows, and index 1 picks the second.
        tap("German", 1)
        tap("Save")
        seen("AI settings saved.")
        open("Who answers", "AI Agent", "AI settings")
        // The saved copy shows first; the server's page follows.
        waitUntil(8000) { runCatching { rule.onNodeWithText("Only people answer (AI off)").assertIsSelected() }.isSuccess }
        // Once the wait above has passed, the second German row is checked in the same state.
        rule.onAllNodesWithText("German")[1].assertIsSelected()
    }

    @Test fun systemPrompt() {
        open("Earlier messages the AI reads", "AI Agent", "System prompt")
        type("Prompt", "Answer in two sentences.")
        // The count is typed as text, and after reopening it is looked up as the displayed text
        // "8".
        type("Earlier messages the AI reads", "8")
        tap("Save")
        seen("System prompt saved.")
        open("Earlier messages the AI reads", "AI Agent", "System prompt")
        seen("Answer in two sentences."); seen("8")
    }

    @Test fun teamMemberAdded() {
        open("Olivia Owner (you)", "Team")
        tap("Add a team member")
        // "short" has 5 characters, fewer than the 8 the page asks for, so the first Add is
        // expected to fail with that message.
        type("Full name", "Nina New"); type("Email", "nina@shop.example"); type("Password", "short")
        tap("Add")
        seen("The password needs at least 8 characters.")
        type("Password", "nina-pass-1")
        tap("Add")
        seen("Add a team member"); seen("Nina New")
        // Signing in directly through Api shows that the member exists on the server, not only in
        // the list on screen.
        assertTrue(runBlocking { Api.login("nina@shop.example", "nina-pass-1") }.ok)
    }

    @Test fun banListedAndUnbanned() {
        // The ban is made through Live rather than the UI, and the test waits until Live.banned
        // lists the IP before it opens the page.
        Live.banIp("198.51.100.9", 7, "Spam")
        waitUntil { Live.banned.containsKey("198.51.100.9") }
        open("198.51.100.9", "Banned IPs")
        seen("Spam")
        tap("Unban")
        seen("Lifted")
        // After "Lifted" shows, Live.banned must no longer hold the IP either.
        assertTrue(!Live.banned.containsKey("198.51.100.9"))
    }
}
