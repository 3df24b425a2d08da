package com.talrevia.app

import android.content.Context
import androidx.compose.runtime.Composable
import org.json.JSONObject

// Temporary: replaced by the helpers' files.
@Composable fun LoginScreen() { androidx.compose.material3.Text("Sign in") }
@Composable fun PasswordEye(shown: Boolean, onToggle: () -> Unit) {}
@Composable fun HomeScreen() {}
@Composable fun ChatScreen() {}
object LiveFiles {
    fun cleanup(ctx: Context) {}
    fun reset(ctx: Context) {}
    fun onDisconnected() {}
    fun onAck(d: JSONObject) {}
    fun onReady(d: JSONObject) {}
    fun onError(d: JSONObject) {}
    fun localFor(sid: String): List<ChatMsg> = emptyList()
    fun onDelivered(clientId: String) {}
}
