package com.talrevia.app

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.core.app.ApplicationProvider
import com.talrevia.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Base for Robolectric tests that talk to the stand-in server (stubs/): one server per JVM,
 * a fresh server state and a signed-out Live before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StubTest {
    val server: StubServer get() = shared

    @Before fun resetStub() {
        server                                           // started, and talrevia.server set, before Api is touched
        Live.init(ApplicationProvider.getApplicationContext())
        // Live keeps the first test's context; each test has its own app, so point Live at it.
        liveField("appCtx").set(null, ApplicationProvider.getApplicationContext())
        if (Live.session != null) Live.logout()
        server.reset()
    }

    /** Signs in as the owner (or the team member) and waits until Live is online. */
    fun signIn(owner: Boolean = true): Session {
        val r = runBlocking {
            if (owner) Api.login("owner@shop.example", "owner-pass") else Api.login("agent@shop.example", "agent-pass")
        }
        check(r.ok) { "sign-in failed: ${r.error}" }
        val s = Session.from(r.json!!)
        Live.onLoggedIn(s)                               // tests run on the main thread
        waitUntil { Live.conn == ConnState.ONLINE }
        // quick_replies is the last frame after admin_init_ok: the snapshots have landed once it has.
        val n = server.quickReplies.size
        if (n > 0) waitUntil { Live.quickReplies.size == n } else idleFor(300)
        return s
    }

    /** Idles the main looper until [cond] holds, or fails after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met within $timeoutMs ms")
            Thread.sleep(10)
        }
    }

    /** Idles the main looper for [ms] milliseconds. */
    fun idleFor(ms: Long) { val end = System.currentTimeMillis() + ms; waitUntil(ms + 1000) { System.currentTimeMillis() >= end } }

    companion object {
        private val shared: StubServer by lazy {
            StubServer().start().also { System.setProperty("talrevia.server", it.baseUrl) }
        }
    }
}

/** A private field of Live, for the tests that stand in for a new process. */
internal fun liveField(n: String) = Live::class.java.getDeclaredField(n).apply { isAccessible = true }

/** A new process: Live forgets all but what TokenStore and LcCache keep; a new activity starts. */
fun restartApp(rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
    (liveField("ws").get(null) as? okhttp3.WebSocket)?.cancel(); liveField("ws").set(null, null)
    liveField("appCtx").set(null, null)
    @Suppress("UNCHECKED_CAST") (liveField("session\$delegate").get(null) as androidx.compose.runtime.MutableState<Session?>).value = null
    Live.sessions.clear(); Live.visitors.clear(); Live.history.clear(); LcCache.close()
    rule.activityRule.scenario.recreate()
}
