package com.talrevia.app

import androidx.compose.runtime.MutableState

/** Sends the delete-account request and reports the result back to the dialog's state. */
suspend fun deleteAccountDialogAction(
    password: MutableState<String>,
    confirm: MutableState<String>,
    busy: MutableState<Boolean>,
    sentTo: MutableState<String>,
    error: MutableState<String>,
) {
    val r = SiteApi.deleteAccount(password.value, confirm.value)
    // Cleared before either outcome is reported, so the dialog never stays busy.
    busy.value = false
    // Falls back to "your email" when the response carries no address, so the confirmation always
    // names a recipient.
    if (r.ok) sentTo.value = r.json?.optString("email").orEmpty().ifEmpty { "your email" }
    else error.value = r.error
}
