package com.talrevia.app

import com.talrevia.stub.StubServer
import kotlin.system.exitProcess
import org.junit.internal.TextListener
import org.junit.runner.JUnitCore

/**
 * Starts the app outside `mvn test`: the server stand-in (stubs/) on 127.0.0.1, then MainActivity
 * under Robolectric (StartTest), which writes a picture of its screen to the PNG file given by the
 * system property "screenshot" (target/screenshots/app.png when unset).
 */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = StubServer().start()
        System.setProperty("talrevia.server", server.baseUrl)
        val result = JUnitCore().apply { addListener(TextListener(System.out)) }.run(StartTest::class.java)
        server.shutdown()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
