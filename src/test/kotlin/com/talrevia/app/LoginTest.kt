/*
 * Tests sign-in, sign-up, a session that survives a restart, and the three ways a session ends:
 * the menu, a login on another phone, and a push. The screen is driven through labelled text
 * fields and buttons. Results are checked on Live.session and TokenStore, and home() confirms the
 * signed-in screen by waiting for an online connection and the Live tab.
 */
package com.talrevia.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric

class LoginTest : StubTest() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Finds a field by its label text and types into it.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    /**
     * The home screen only counts once the socket is online and the Live tab is drawn.
     */
    private fun home() { waitUntil { Live.conn == ConnState.ONLINE }; rule.onNodeWithText("Live").assertExists() }

    @Test fun signInShowsHome() {
        type("Email", "agent@shop.example"); type("Password", "agent-pass")
        rule.onNodeWithText("Sign in").performClick()
        home()
    }

    @Test fun emptyFieldAndWrongPassword() {
        // Submitting an empty form shows the email prompt straight away, without waiting on the
        // server.
        rule.onNodeWithText("Sign in").performClick()
        rule.onNodeWithText("Please enter your email address.").assertExists()
        type("Email", "agent@shop.example"); type("Password", "nope")
        rule.onNodeWithText("Sign in").performClick()
        // Asks the stub for its error text for the same credentials, so the test does not depend
        // on the exact wording.
        val err = runBlocking { Api.login("agent@shop.example", "nope") }.error
        waitUntil { rule.onAllNodes(hasText(err)).fetchSemanticsNodes().isNotEmpty() }
        // A failed sign-in leaves no session behind.
        assertEquals(null, Live.session)
    }

    @Test fun createAccountReturnsToLogin() {
        rule.onNodeWithText("New here? Create an account").performClick()
        type("Name", "Nia"); type("Email", "nia@shop.example")
        type("Password", "nia-pass"); type("Repeat password", "nia-pass")
        // The form's toggle has to be on before the account can be created.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("Create account").performScrollTo().performClick()
        waitUntil { rule.onAllNodes(hasText("Account created for nia@shop.example", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The form returns to login with the new email already filled in.
        rule.onNode(hasSetTextAction() and hasText("nia@shop.example")).assertExists()
    }

    @Test fun stillSignedInAfterRestart() {
        // Signs in as the agent account rather than the owner.
        signIn(owner = false)
        // After a restart the session is restored from TokenStore without signing in again.
        restartApp(rule)
        assertEquals("agent@shop.example", Live.session?.email)
        home()
    }

    @Test fun signOutFromMenu() {
        signIn(owner = false)
        rule.onNodeWithText("⋮").performClick()
        rule.onNodeWithText("Log out").performClick()
        rule.onNodeWithText("Sign in").assertExists()
        // Logging out also removes the stored token, so a restart would show the login screen.
        assertEquals(null, TokenStore.load(rule.activity))
    }

    @Test fun signedOutWhenSignedInOnAnotherPhone() {
        signIn(owner = false)
        // A second login to the same account, made outside the app, replaces this phone's session,
        // and the server signs this phone out.
        runBlocking { Api.login("agent@shop.example", "agent-pass") }
        waitUntil { Live.session == null }
        rule.onNodeWithText("This account was signed in on another phone.").assertExists()
    }

    @Test fun signedOutPush() {
        signIn(owner = false)
        // The token_hint comes from the current session, so the push refers to this phone's
        // sign-in.
        val msg = RemoteMessage.Builder("1@fcm.googleapis.com").addData("kind", "app_signed_out")
            .addData("token_hint", Live.tokenHint()).addData("body", "Signed in elsewhere.").build()
        Robolectric.setupService(PushService::class.java).onMessageReceived(msg)
        waitUntil { Live.session == null }
        // The push's body is what the login screen shows after sign-out.
        rule.onNodeWithText("Signed in elsewhere.").assertExists()
    }
}
