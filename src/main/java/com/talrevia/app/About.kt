/*
 * Builds the About screen as a Compose column showing version and update status, support and
 * policy links, account details and account-level actions. It reads shared state from Live,
 * AppUpdate and AboutUi. Remembered local flags hold the update-check result and open two dialogs,
 * so clearing saved chats and deleting the account each need confirmation first. appInfoText
 * builds a plain-text report of app, OS, device and account, reused as the support email body and
 * as clipboard content. The link and email helpers turn launch failures into Live.showNotice
 * calls, and NoticeBar is overlaid at the bottom of the screen.
 */
package com.talrevia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import kotlinx.coroutines.launch

// About: contact support, terms, privacy, manual update check, and app info.
private fun roleName(ctype: String?): String = when (ctype) {
    "owner" -> "Owner"; "admin" -> "Team member"; else -> ""
}

/**
 * Reads Live.session once into s, so every account field comes from one snapshot. Each line ends
 * with "\n" and trimEnd drops the final newline. For example, ctype "admin" gives "Account: <who>
 * · Team member", while an unknown ctype maps to an empty role and the " · " separator is left
 * out.
 */
fun appInfoText(ctx: Context): String {
    val s = Live.session
    return buildString {
        append("Talrevia ").append(AppUpdate.name(ctx)).append(" (").append(AppUpdate.code(ctx)).append(")\n")
        append("Android ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n")
        append("Phone: ").append(Live.deviceName()).append("\n")
        if (s != null) {
            // Uses the email when it is present and falls back to fullName only when the email is
            // blank.
            val who = s.email.ifBlank { s.fullName }
            val role = roleName(s.ctype)
            append("Account: ").append(who).append(if (role.isNotEmpty()) " · $role" else "").append("\n")
        } else append("Account: not signed in\n")
    }.trimEnd()
}

/**
 * FLAG_ACTIVITY_NEW_TASK is needed because ctx may not be an Activity. Any exception from
 * startActivity, such as no app handling the URL, becomes a notice instead of a crash.
 */
private fun openLink(ctx: Context, url: String) {
    try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (e: Exception) { Live.showNotice("No browser found to open $url") }
}

/**
 * The body starts with blank lines so the user can type above the "---" separator and the app info
 * below it. ACTION_SENDTO with a bare "mailto:" URI limits the chooser to email apps, and the
 * recipient, subject and text travel as extras.
 */
private fun emailSupport(ctx: Context) {
    val body = "\n\n\n---\n" + appInfoText(ctx)
    val i = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
        putExtra(Intent.EXTRA_EMAIL, arrayOf("support@product.example"))
        putExtra(Intent.EXTRA_SUBJECT, "Talrevia app support")
        putExtra(Intent.EXTRA_TEXT, body)
    }
    // If no email app can take the intent, the support address is copied to the clipboard so the
    // user can still reach support by hand.
    try { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (e: Exception) { copyToClipboard(ctx, "support@product.example"); Live.showNotice("No email app found. The address support@product.example was copied.") }
}

/**
 * Does nothing when the system service is not a ClipboardManager, because the safe cast yields
 * null and returns early.
 */
private fun copyToClipboard(ctx: Context, text: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    cm.setPrimaryClip(ClipData.newPlainText("Talrevia", text))
}

/**
 * Closing works only by setting AboutUi.open to false, which both the top Back button and the
 * system back gesture do through BackHandler.
 */
@Composable
fun AboutScreen() {
    val vc = LocalVc.current
    val ctx = LocalContext.current
    BackHandler { AboutUi.open = false }
    // These flags are remembered, so they survive recomposition but reset whenever the screen
    // leaves composition.
    var checking by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf("") }
    var askClear by remember { mutableStateOf(false) }
    var askDelete by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(vc.bg)) {
        Row(Modifier.fillMaxWidth().background(vc.panel).padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { AboutUi.open = false }) { Text("‹ Back", color = vc.accent, fontSize = 15.sp) }
            Text("About", color = vc.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        Box(Modifier.weight(1f)) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                TalreviaAppIcon(84.dp)
                Spacer(Modifier.height(14.dp))
                TalreviaWordmark(32.dp)
                Spacer(Modifier.height(4.dp))
                Text("Live Chat with AI for your website", color = vc.dim, fontSize = 13.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(14.dp))
                Text("Version ${AppUpdate.name(ctx)} (${AppUpdate.code(ctx)})", color = vc.text2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(10.dp))
                // newer is read during composition. Setting result in the check callback
                // recomposes this column, so newer then picks up whatever the check stored.
                val newer = AppUpdate.newer
                OutlinedButton(
                    onClick = {
                        checking = true; result = ""
                        AppUpdate.check(ctx, true) { ok ->
                            checking = false
                            // The result message is chosen in order: a failed check, then a
                            // required update (empty message, so nothing is shown here), then an
                            // optional newer version, then up to date. A blank latestName falls
                            // back to the code, e.g. name "" and code 42 give "Version 42 is
                            // available."
                            val n = AppUpdate.newer
                            result = when {
                                !ok -> "Can't reach Talrevia. Please check your internet connection."
                                AppUpdate.required != null -> ""
                                n != null -> "Version ${n.latestName.ifBlank { n.latestCode.toString() }} is available."
                                else -> "You have the latest version."
                            }
                        }
                    },
                    enabled = !checking, shape = RoundedCornerShape(20.dp)
                ) {
                    // While checking, a spinner replaces the label, and enabled = !checking blocks
                    // a second concurrent check.
                    if (checking) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = vc.accent, strokeWidth = 2.dp)
                    else Text("Check for updates", color = vc.accent, fontSize = 14.sp)
                }
                if (result.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(result, color = vc.text2, fontSize = 13.sp, textAlign = TextAlign.Center)
                    // The Update now button is tied to the message wording. If the "is available."
                    // text changes, this button stops appearing.
                    if (newer != null && result.endsWith("is available.")) {
                        TextButton(onClick = { AppUpdate.open(ctx, newer.url) }) { Text("Update now", color = vc.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                    }
                }
                // Clearing saved chats is offered only while signed in. The action itself runs
                // only after the dialog below is confirmed.
                if (Live.session != null) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = { askClear = true }, shape = RoundedCornerShape(20.dp)) {
                        Text("Clear saved chats on this phone", color = vc.text2, fontSize = 13.sp)
                    }
                }
                Spacer(Modifier.height(22.dp))
                // The card is capped at 480dp wide. Clipping before border and background keeps
                // the fill and the dividers inside the rounded corners.
                Column(Modifier.widthIn(max = 480.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .border(1.dp, vc.border, RoundedCornerShape(12.dp)).background(vc.panel)) {
                    AboutRow("🌐", "product.example") { openLink(ctx, "https://product.example") }
                    HorizontalDivider(color = vc.border)
                    AboutRow("✉", "Contact support") { emailSupport(ctx) }
                    HorizontalDivider(color = vc.border)
                    AboutRow("🔒", "Privacy Policy") { openLink(ctx, "https://product.example/privacy") }
                    HorizontalDivider(color = vc.border)
                    AboutRow("📄", "Terms of Service") { openLink(ctx, "https://product.example/terms") }
                }
                Spacer(Modifier.height(22.dp))
                val s = Live.session
                if (s != null) {
                    val role = roleName(s.ctype)
                    Text("Signed in as ${s.email.ifBlank { s.fullName }}${if (role.isNotEmpty()) " · $role" else ""}",
                        color = vc.text2, fontSize = 13.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(10.dp))
                }
                OutlinedButton(onClick = { copyToClipboard(ctx, appInfoText(ctx)); Live.showNotice("App info copied.") }, shape = RoundedCornerShape(20.dp)) {
                    Text("Copy app info", color = vc.text2, fontSize = 13.sp)
                }
                // Only an account whose ctype is exactly "owner" sees Delete account; "admin" team
                // members do not.
                if (s != null && s.ctype == "owner") {
                    Spacer(Modifier.height(6.dp))
                    TextButton(onClick = { askDelete = true }) { Text("Delete account", color = vc.badgePendingText, fontSize = 13.sp) }
                }
                Spacer(Modifier.height(28.dp))
                // The year comes from the device clock each time this composes.
                Text("© ${Calendar.getInstance().get(Calendar.YEAR)} Talrevia. All rights reserved.", color = vc.dim, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
            // Placed inside the same Box as the scrolling column, so notices float over the bottom
            // of the content instead of scrolling away.
            Box(Modifier.align(Alignment.BottomCenter)) { NoticeBar() }
        }
    }
    // The dialogs sit outside the Column because AlertDialog draws in its own window and does not
    // need layout space.
    if (askDelete) { DeleteAccountDialog(onClose = { askDelete = false }) }
    if (askClear) {
        // Confirming closes the dialog before calling Live.clearSavedChats. Tapping outside or
        // Cancel only closes it.
        AlertDialog(onDismissRequest = { askClear = false },
            confirmButton = { TextButton(onClick = { askClear = false; Live.clearSavedChats() }) { Text("Clear", color = vc.accent) } },
            dismissButton = { TextButton(onClick = { askClear = false }) { Text("Cancel", color = vc.text2) } },
            title = { Text("Clear saved chats?") },
            text = { Text("Saved chats will be removed from this phone.") })
    }
}

/**
 * Has two stages keyed on sentTo: while it is empty, the password and DELETE form is shown; once
 * it is set, only a "check your email" message with OK is shown. The state holders are kept as
 * MutableState objects so the same holders can be passed to deleteAccountDialogAction. This code
 * sets busy to true before launching that action and never clears it here.
 */
@Composable
private fun DeleteAccountDialog(onClose: () -> Unit) {
    val vc = LocalVc.current
    val scope = rememberCoroutineScope()
    val passwordState = remember { mutableStateOf("") }
    val confirmState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf("") }
    val sentToState = remember { mutableStateOf("") }
    var password by passwordState
    var confirm by confirmState
    var busy by busyState
    var error by errorState
    var sentTo by sentToState
    // The dialog cannot be dismissed while busy, so the request cannot be abandoned mid-flight
    // from this dialog.
    AlertDialog(onDismissRequest = { if (!busy) onClose() },
        title = { Text(if (sentTo.isNotEmpty()) "Check your email" else "Delete account?") },
        text = {
            if (sentTo.isNotEmpty()) {
                Text("We sent a link to $sentTo. Open it within 1 hour and press \"Delete my account\" to finish. Nothing is deleted until then.")
            } else {
                Column {
                    Text("This deletes your whole business on Talrevia right away: your login and your team's logins, the chat widget, all chats with their photos and files, your promotion banner and alias. It can not be undone.", fontSize = 13.sp)
                    Spacer(Modifier.height(10.dp))
                    // Input is capped at 28 characters, and any edit clears the previous error so
                    // stale messages disappear as the user types.
                    OutlinedTextField(value = password, onValueChange = { password = it.take(28); error = "" }, modifier = Modifier.fillMaxWidth(), label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                    Spacer(Modifier.height(6.dp))
                    // Capped at 10 characters, which leaves room for surrounding spaces around
                    // "DELETE".
                    OutlinedTextField(value = confirm, onValueChange = { confirm = it.take(10); error = "" }, modifier = Modifier.fillMaxWidth(), label = { Text("Type DELETE to confirm") }, singleLine = true)
                    if (error.isNotEmpty()) { Spacer(Modifier.height(6.dp)); Text(error, color = vc.badgePendingText, fontSize = 13.sp) }
                }
            }
        },
        confirmButton = {
            if (sentTo.isNotEmpty()) {
                TextButton(onClick = onClose) { Text("OK", color = vc.accent) }
            } else {
                // Enabled only when not busy, the password is non-empty and the trimmed confirm
                // text equals "DELETE" exactly. " DELETE " passes, but "delete" does not.
                TextButton(onClick = {
                    busy = true
                    scope.launch { deleteAccountDialogAction(passwordState, confirmState, busyState, sentToState, errorState) }
                }, enabled = !busy && password.isNotEmpty() && confirm.trim() == "DELETE") {
                    if (busy) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = vc.accent, strokeWidth = 2.dp) else Text("Send the email", color = vc.badgePendingText)
                }
            }
        },
        dismissButton = { if (sentTo.isEmpty()) TextButton(onClick = onClose, enabled = !busy) { Text("Cancel", color = vc.text2) } })
}

/**
 * The icon gets a fixed 30dp column so labels line up across rows, the label takes the remaining
 * width, and the chevron sits at the end. clickable comes before padding, so the whole padded row
 * is the tap target.
 */
@Composable
private fun AboutRow(icon: String, label: String, onClick: () -> Unit) {
    val vc = LocalVc.current
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text(icon, modifier = Modifier.width(30.dp), fontSize = 16.sp)
        Text(label, modifier = Modifier.weight(1f), color = vc.text, fontSize = 15.sp)
        Text("›", color = vc.dim, fontSize = 20.sp)
    }
}
