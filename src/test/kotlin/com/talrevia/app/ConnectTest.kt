package com.talrevia.app

import org.junit.Assert.assertEquals
import org.junit.Test

class ConnectTest : StubTest() {
    @Test fun visitorShowsAndWritesAChat() {
        signIn()
        server.visitorOnline("v1", name = "Vera")
        waitUntil { Live.visitors["v1"]?.visitorName == "Vera" }
        server.visitorMessage("v1", "Hello, is anyone there?")
        waitUntil { Live.sessions["v1"] != null }
        assertEquals("Hello, is anyone there?", Live.sessions["v1"]!!.lastMessage)
    }
}
