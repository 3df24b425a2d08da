/*
 * Shows a centered, scrollable sign-up form and sends its fields to SiteApi.register once local
 * checks pass. Every field lives in remembered Compose state. The busy flag ties the flow
 * together: submit sets it before launching the request and clears it when the answer returns.
 * While it is true, the inputs, checkbox, both buttons and system back are inert, and the main
 * button shows a spinner. Validation and server errors share one error state, which is drawn as a
 * banner above the button. Success leaves the screen through onDone and navigation back goes
 * through onBack.
 */
package com.talrevia.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Registration form. On success reports the trimmed email and the server's
 * message through [onDone].
 */
@Composable
fun RegisterScreen(onBack: () -> Unit, onDone: (email: String, message: String?) -> Unit) {
    val vc = LocalVc.current
    val scope = rememberCoroutineScope()
    // Raw field texts as typed, each capped at 28 characters by its text field's change handler
    // further down.
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var password2 by remember { mutableStateOf("") }
    // One flag serves both password fields, so tapping either eye icon reveals or hides both at
    // once.
    var showPass by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Null means no banner. A non-null value is either a local validation message or the
    // server-side error text.
    var error by remember { mutableStateOf<String?>(null) }
    var agree by remember { mutableStateOf(false) }   // ToS + Privacy consent checkbox
    val ctx = LocalContext.current

    // Android back behaves like pressing Back to sign in; it is swallowed
    // while a registration request is in flight.
    BackHandler { if (!busy) onBack() }

    // Validates, then starts the request. It is only called from the Create account button.
    fun submit() {
        // Ignore taps while a request is already in flight.
        if (busy) return
        // The checks run top to bottom and the first failing one wins. For example, name "Ann",
        // email "ann@x" and password "ab" give the 3-character message, even if the repeat field
        // differs. A passing form sets error to null, which removes an earlier banner before the
        // request starts.
        error = when {
            name.isBlank() -> "Please enter your name."
            !email.contains("@") || email.isBlank() -> "Please enter your email address."
            password.length < 3 -> "The password needs at least 3 characters."
            password != password2 -> "The passwords don't match."
            !agree -> "Please agree to the Terms of Service and Privacy Policy."
            else -> null
        }
        // Returning here leaves busy false, so the form stays editable for corrections.
        if (error != null) return
        // Set synchronously before launching, so a second call before the coroutine finishes
        // returns at the busy check instead of sending a duplicate request.
        busy = true
        // The scope comes from rememberCoroutineScope, so the request is cancelled if this screen
        // leaves composition.
        scope.launch {
            val r = SiteApi.register(email, password, name, agree)
            // Cleared before branching so that both outcomes re-enable the form.
            busy = false
            when {
                // The fallback text is used when the answer has no message or a blank one.
                r.ok -> onDone(email.trim(),
                    r.json?.optString("message").orEmpty().ifBlank { "Account created. Check your email." })
                else -> error = r.error
            }
        }
    }

    // The column is capped at 420dp wide and centered. It scrolls vertically so the form remains
    // reachable when the keyboard or a short screen squeezes it.
    Box(Modifier.fillMaxSize().background(vc.bg), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 420.dp).fillMaxWidth()
                .verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Create your Brightdesk account", color = vc.text, fontSize = 22.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text("Live chat for your website with AI replies. Your team takes over in one click.", color = vc.dim, fontSize = 13.sp,
                textAlign = TextAlign.Center)

            Spacer(Modifier.height(4.dp))
            // Each change handler keeps only the first 28 characters, so pasting 40 characters
            // stores 28. The same cap applies to all four fields.
            OutlinedTextField(name, {name = it.take(28)}, Modifier.fillMaxWidth(),
                label = { Text("Name") }, singleLine = true, enabled = !busy)
            OutlinedTextField(email, {email = it.take(28)}, Modifier.fillMaxWidth(),
                label = { Text("Email") }, singleLine = true,
                enabled = !busy, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next))
            // Masking is on unless showPass is set. The Next action moves focus on toward the
            // repeat field.
            OutlinedTextField(password, {password = it.take(28)}, Modifier.fillMaxWidth(),
                label = { Text("Password") }, singleLine = true, enabled = !busy,
                visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = { PasswordEye(showPass, { showPass = !showPass }) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next))
            OutlinedTextField(password2, {password2 = it.take(28)}, Modifier.fillMaxWidth(),
                label = { Text("Repeat password") }, singleLine = true, enabled = !busy,
                visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = { PasswordEye(showPass, { showPass = !showPass }) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done))

            // The 28-character figure in this hint matches the take(28) cap on the email and
            // password fields.
            Text("Email and password: max 28 characters; letters, numbers and @ . _ * + - only.", color = vc.dim, fontSize = 11.sp,
                textAlign = TextAlign.Center)

            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.fillMaxWidth()) {
                Checkbox(agree, { agree = it }, enabled = !busy,
                    colors = CheckboxDefaults.colors(checkedColor = vc.accent))
                // Keyed on the accent color, so the linked text is rebuilt only when that color
                // changes. Tapping a link hands its target to openChatLink with the current
                // context.
                Text(remember(vc.accent) {
                    linkified("I agree to the [Terms of Service](https://brightdesk.example/terms) and [Privacy Policy](https://brightdesk.example/privacy).", vc.accent) { openChatLink(ctx, it) }
                }, color = vc.text2, fontSize = 13.sp, modifier = Modifier.weight(1f))
            }

            // Shown only while error is non-null. It fills the width so that long messages wrap
            // inside the rounded background.
            error?.let {
                Text(it, color = vc.badgePendingText, fontSize = 13.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                        .background(vc.badgePendingBg, RoundedCornerShape(8.dp)).padding(10.dp))
            }

            // Disabled while busy, which adds to the guard at the top of submit.
            Button(onClick = {submit()}, enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = vc.accent,
                    contentColor = vc.onAccent)) {
                // The spinner replaces the label while busy, and the button keeps its fixed 48dp
                // height.
                if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = vc.onAccent, strokeWidth = 2.dp)
                else Text("Create account", fontWeight = FontWeight.Bold)
            }

            Text("Brightdesk is in a closed beta: after you confirm your email, our team activates your account and lets you know.", color = vc.dim, fontSize = 12.sp,
                textAlign = TextAlign.Center)

            // Calls onBack directly, but is disabled while busy, matching the BackHandler rule
            // above.
            TextButton(onClick = onBack, enabled = !busy) {
                Text("\u2039 Back to sign in", color = vc.accent)
            }
        }
    }
}
