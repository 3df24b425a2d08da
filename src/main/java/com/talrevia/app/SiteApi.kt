/*
 * Sends JSON POST requests to the site's endpoints and turns every outcome into a Res. post does
 * the work on the IO dispatcher: it adds the session token unless told not to, builds the URL from
 * the session's app URL, and sorts the reply into success, server error, unreadable answer or
 * network failure. The public calls only pick a path and build a body for post.
 */
package com.talrevia.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

/**
 * Small client for the site's endpoints that answer in the simple
 * ({ok:true,...} or {ok:false,error,code}) shape.
 */
object SiteApi {
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * The live session's app URL wins over Api.base(). Trimming trailing slashes means a base
     * ending in "/" plus "/api/x.php" gives a single slash.
     */
    private fun base(): String = (Live.session?.appUrl ?: Api.base()).trimEnd('/')

    data class Res(val ok: Boolean, val json: JSONObject?, val error: String, val code: String = "")

    internal suspend fun post(path: String, body: JSONObject, withToken: Boolean = true): Res =
        withContext(Dispatchers.IO) {
            if (withToken) {
                // With no session token, post returns code "auth" and no request is sent.
                val t = Live.session?.token
                    ?: return@withContext Res(false, null, "Please sign in again.", "auth")
                // The token is put into the caller's own JSONObject, so the body passed in is
                // changed.
                body.put("token", t)
            }
            val req = Request.Builder().url(base() + path)
                .post(body.toString().toRequestBody(JSON)).build()
            try {
                Api.http.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // An empty or non-JSON body becomes null here instead of throwing.
                    val j: JSONObject? = try {
                        JSONObject(text)
                    } catch (_: Exception) {
                        null
                    }
                    when {
                        j == null ->
                            Res(
                                false,
                                null,
                                "Skyhelp sent an unexpected answer (HTTP ${resp.code}). Please try again later.",
                            )
                        // optBoolean returns false when "ok" is missing, so such replies take the
                        // error branch with the default message.
                        j.optBoolean("ok") -> Res(true, j, "")
                        else ->
                            Res(
                                false,
                                j,
                                j.optString("error", "Something went wrong."),
                                j.optString("code", ""),
                            )
                    }
                }
            } catch (_: IOException) {
                // Only IOException is caught here. Other exceptions from the call reach the
                // caller.
                Res(false, null, "Can't reach Skyhelp. Please check your internet connection.")
            }
        }

    /** Sign up with an email + password. No token is sent - the user has no account yet. */
    suspend fun register(email: String, password: String, fullName: String, agreeTerms: Boolean): Res =
        post(
            "/api/app_register.php",
            JSONObject()
                .put("email", email.trim())
                .put("password", password)
                .put("full_name", fullName.trim())
                .put("agree_terms", agreeTerms),
            withToken = false,
        )

    /** Permanently delete the signed-in user's own account. Sends the session token
     *  along with the password and the typed confirmation. */
    suspend fun deleteAccount(password: String, confirm: String): Res =
        post(
            "/api/account_delete.php",
            JSONObject().put("password", password).put("confirm", confirm.trim()),
        )

    /**
     * When no body is given, a new empty object is made on each call. The action name is added to
     * it before posting with the token.
     */
    suspend fun lc(action: String, body: JSONObject = JSONObject()) =
        post("/api/lc_settings.php", body.put("action", action))

    suspend fun accountStatus(action: String, body: JSONObject = JSONObject()) =
        post("/api/account_status.php", body.put("action", action))
}
