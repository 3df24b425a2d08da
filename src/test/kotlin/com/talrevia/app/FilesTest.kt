/*
 * Tests photo and file messages in both directions. The open helper signs in, starts a chat
 * through the stub and waits until its transcript is loaded. Outgoing items are real files written
 * to the app's files directory and sent through LiveFiles. The tests then wait for a transcript
 * entry with a server id, check what is drawn, and confirm that LiveFiles no longer keeps local
 * copies.
 */
package com.talrevia.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilesTest : StubTest() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The activity is used as the context both for writing files and for LiveFiles.
     */
    private val ctx get() = rule.activity

    private fun open(sid: String) {
        signIn()
        server.visitorOnline(sid)
        server.visitorMessage(sid, "Here is my question")
        waitUntil { Live.sessions[sid] != null }
        Live.openChat(sid, false)
        waitUntil { !Live.transcriptLoading }
    }
    /**
     * Produces a real 40×30 PNG, so image decoding and saving work on valid data. PNG is lossless,
     * so the quality argument does not change the output.
     */
    private fun png() = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    /**
     * Writes the bytes under filesDir and returns a file: URI for them.
     */
    private fun file(name: String, bytes: ByteArray) = Uri.fromFile(File(ctx.filesDir, name).apply { writeBytes(bytes) })

    @Test fun photoAndFileArriveWithSizeAndPhotoIsSaved() {
        open("f1")
        LiveFiles.sendPhoto(ctx, "f1", file("pic.png", png()))
        // An entry with a non-null id has been confirmed by the server, as opposed to one that is
        // only shown locally.
        waitUntil { Live.transcript.any { it.id != null && it.msgType == "image" } }
        rule.onNodeWithContentDescription("Photo").performClick()
        rule.onNodeWithText("Save to gallery").performClick()
        // The notice text is the only sign that saving to the gallery worked.
        waitUntil { Live.notice == "Photo saved to the gallery." }
        rule.onNodeWithText("Close").performClick()
        // A 3000-byte text file, so that the size label can be checked.
        LiveFiles.sendFile(ctx, "f1", file("notes.txt", ByteArray(3000) { 97 }))
        waitUntil { Live.transcript.any { it.id != null && it.msgType == "file" } }
        rule.onNodeWithText("📎 notes.txt").assertExists()
        // 3000 / 1024 is about 2.93, and the label shows "2 KB", so sizes are shown in whole
        // 1024-byte units rounded down.
        rule.onNodeWithText("2 KB").assertExists()
        val photo = Live.transcript.first { it.msgType == "image" }
        assertTrue(photo.fileSize!! > 0)
        // The photo's path is turned into a full URL and fetched with the app's own HTTP client,
        // to show that the server really stores it.
        Api.http.newCall(okhttp3.Request.Builder().url(Live.imageUrl(photo.pathUrl!!)).build()).execute().use { assertTrue(it.isSuccessful) }
        // Once the sends are confirmed, no local copies remain for the chat.
        assertTrue(LiveFiles.localFor("f1").isEmpty())
    }

    @Test fun visitorPhotoItsTextAndSystemLine() {
        open("f3")
        // The stub returns the new message's id. !! fails the test if no id came back.
        val id = server.visitorPhoto("f3", "shoe.png", png())!!
        waitUntil { Live.transcript.any { it.id == id && it.msgType == "image" } }
        rule.onNodeWithContentDescription("Photo").assertExists()
        // For a photo, the chat's last-message preview is its file name.
        assertTrue(Live.sessions["f3"]?.lastMessage == "shoe.png")
        // Text recognized in the photo arrives later and is attached to the existing message by
        // its id.
        server.ocrText("f3", id, "SIZE 42")
        waitUntil { Live.transcript.any { it.ocrText == "SIZE 42" } }
        server.systemMessage("f3", "The visitor opened the shoes page")
        waitUntil { Live.transcript.any { it.replier == "system" } }
        rule.onNodeWithText("The visitor opened the shoes page").assertExists()
        // Closing and reopening reloads the transcript, which shows that the recognized text is
        // kept and drawn with its "Text in photo:" prefix.
        Live.closeChat(); Live.openChat("f3", false)
        waitUntil { !Live.transcriptLoading && Live.transcript.isNotEmpty() }
        rule.onNodeWithText("Text in photo: SIZE 42").assertExists()
    }

    @Test fun refusedSendFailsRetriesAndIsRemoved() {
        open("f2")
        // The stub refuses this file, so the entry stays local and is marked failed.
        LiveFiles.sendFile(ctx, "f2", file("setup.exe", ByteArray(10)))
        waitUntil { Live.transcript.any { it.failed } }
        rule.onNodeWithText("Not sent").assertExists()
        // The notice is cleared so that the next wait only passes on a notice raised by the retry.
        Live.notice = null
        rule.onNodeWithText("Retry").performClick()
        // The retry is refused again, which sets a new notice and leaves the entry failed.
        waitUntil { Live.notice != null && Live.transcript.any { it.failed } }
        rule.onNodeWithText("Remove").performClick()
        // Entries with a clientId are local ones. After Remove, none of them is left.
        waitUntil { Live.transcript.none { it.clientId != null } }
        assertTrue(LiveFiles.localFor("f2").isEmpty())
    }
}
