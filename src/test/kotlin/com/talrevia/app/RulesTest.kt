/*
 * Plain JUnit checks of the small text and JSON rules the chat lists and composer depend on. They
 * cover how message text splits into link pieces, how quick-reply placeholders fill, how labels,
 * file sizes and relative times read, and how sessions and messages parse. Each assertion states
 * an expected result rather than tracing how the helpers reach it.
 */
package com.talrevia.app

import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The small rules the chat lists and the composer rest on. */
class RulesTest {
    @Test fun linksEndWhereTheUrlEnds() {
        // A sentence-ending dot is expected as its own plain piece, outside the href.
        assertEquals(listOf(LinkPiece("See ", null), LinkPiece("https://a.example/x", "https://a.example/x"), LinkPiece(".", null)),
            linkPieces("See https://a.example/x."))
        // A closing parenthesis that matches one inside the URL is expected to stay in the href.
        assertEquals("https://en.example/Foo_(bar)", linkPieces("https://en.example/Foo_(bar)").single().href)
        assertEquals(LinkPiece("docs", "https://d.example"), linkPieces("[docs](https://d.example)").single())
        // A bare email address is expected to link through a mailto: href.
        assertEquals("mailto:ann@shop.example", linkPieces("mail ann@shop.example").last().href)
        assertTrue(linkPieces("just www. text").all { it.href == null })
    }

    @Test fun quickReplyPlaceholdersAreFilled() {
        // A one-space name is expected to read "there", and an email that was not given to fill as
        // empty.
        assertEquals("Hi there, we mail you at .", QuickFill(" ").apply("Hi {visitor_name}, we mail you at {visitor_email}."))
        assertEquals("Ann 555 u7", QuickFill("Ann", phone = "555", userid = "u7").apply("{visitor_name} {visitor_phone} {visitor_userid}"))
    }

    @Test fun labelsSizesAndTimes() {
        // The ::ffff: prefix of an IPv4-mapped address is expected to be dropped from the fallback
        // label.
        assertEquals("Visitor 203.0.113.4", visitorLabel(null, null, null, "::ffff:203.0.113.4"))
        // An empty but non-null name is expected to win over the email, giving an empty label.
        assertEquals("", visitorLabel("", "a@b.example", null, null))
        // Sizes truncate: 2047 bytes is 1.999 KB and shows as 1 KB, while 1,572,864 bytes is 1.5 ×
        // 1,048,576 and shows as 1.5 MB.
        assertEquals(listOf("1023 B", "1 KB", "1.5 MB"), listOf(1023L, 2047L, 1_572_864L).map(::fileSizeText))
        // At 119 seconds ago the label is expected to read 1m, so minutes are not rounded up.
        assertEquals("1m", relTime(Instant.now().minusSeconds(119).toString()))
        assertEquals("now", relTime(Instant.now().plusSeconds(3600).toString()))
        assertEquals("", relTime("yesterday"))
    }

    @Test fun sessionsReadDirectLinkEitherWayAndRoundTrip() {
        // direct_link arrives as JSON true here, and with no mode given the session is expected to
        // default to ai.
        val s = ChatSession.from(JSONObject().put("sid", "s1").put("direct_link", true).put("last_activity", "2026-01-01T00:00:00Z"))
        assertTrue(s.directLink)
        assertEquals("ai", s.mode)
        // Writing the session to JSON and reading it back must give a session equal to the first.
        assertEquals(s, ChatSession.from(s.toJson()))
        // An empty msg_type is expected to fall back to text, and a file without a size to give a
        // null fileSize.
        val m = ChatMsg.from(JSONObject().put("id", 5).put("msg_type", "").put("file", JSONObject().put("url", "u")))
        assertEquals("text", m.msgType)
        assertNull(m.fileSize)
    }
}
