package com.talrevia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Show/hide toggle for a password field's trailing slot. */
@Composable
fun PasswordEye(shown: Boolean, onToggle: () -> Unit) {
    val vc = LocalVc.current
    TextButton(onClick = onToggle) { Text(if (shown) "Hide" else "Show", color = vc.accent, fontSize = 13.sp) }
}

/**
 * Sign-in form. A successful sign-in hands the session to Live, which keeps it and connects;
 * AppRoot then shows Home. The registration form opens in place and comes back here.
 */
@Composable
fun LoginScreen() {
    val vc = LocalVc.current
    val scope = rememberCoroutineScope()
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var showPass by rememberSaveable { mutableStateOf(false) }
    var registering by rememberSaveable { mutableStateOf(false) }
    var info by rememberSaveable { mutableStateOf<String?>(null) }     // the registration's message
    var busy by rememberSaveable { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }

    if (registering) {
        RegisterScreen(onBack = { registering = false }, onDone = { e, m ->
            email = e; password = ""; info = m; error = null; registering = false
        })
        return
    }

    fun submit() {
        if (busy) return
        error = when {
            email.isBlank() -> "Please enter your email address."
            password.isEmpty() -> "Please enter your password."
            else -> null
        }
        if (error != null) return
        busy = true
        scope.launch {
            val r = Api.login(email.trim(), password)
            busy = false
            val j = r.json
            if (r.ok && j != null) Live.onLoggedIn(Session.from(j))
            else error = r.error.ifBlank { "Could not sign in. Please try again." }
        }
    }

    Box(Modifier.fillMaxSize().background(vc.bg), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 420.dp).fillMaxWidth()
                .verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TalreviaWordmark(36.dp)
            Text("Sign in to answer your website's chats", color = vc.dim, fontSize = 13.sp,
                textAlign = TextAlign.Center)
            Spacer(Modifier.height(4.dp))
            // Why the last session ended (signed out elsewhere, token refused), or the new account's message.
            Live.loginNotice?.let { Banner(it, vc.badgePendingBg, vc.badgePendingText) }
            info?.let { Banner(it, vc.badgeHumanBg, vc.badgeHumanText) }

            OutlinedTextField(email, { email = it; error = null }, Modifier.fillMaxWidth(),
                label = { Text("Email") }, singleLine = true, enabled = !busy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next))
            OutlinedTextField(password, { password = it; error = null }, Modifier.fillMaxWidth(),
                label = { Text("Password") }, singleLine = true, enabled = !busy,
                visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = { PasswordEye(showPass, { showPass = !showPass }) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit() }))

            error?.let { Banner(it, vc.badgePendingBg, vc.badgePendingText) }

            Button(onClick = { submit() }, enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = vc.accent, contentColor = vc.onAccent)) {
                if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = vc.onAccent, strokeWidth = 2.dp)
                else Text("Sign in", fontWeight = FontWeight.Bold)
            }
            TextButton(onClick = { error = null; registering = true }, enabled = !busy) {
                Text("New here? Create an account", color = vc.accent)
            }
        }
    }
}

@Composable
private fun Banner(text: String, bg: Color, fg: Color) {
    Text(text, color = fg, fontSize = 13.sp, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().background(bg, RoundedCornerShape(8.dp)).padding(10.dp))
}
