package com.talrevia.app

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** The one HTTP client, and the account calls: sign in and sign out. */
object Api {
    val http: OkHttpClient = OkHttpClient.Builder().pingInterval(25, TimeUnit.SECONDS).build()

    /** The system property talrevia.server points the app at another server (tests and tries); null = the site's own. */
    fun server(): String? = System.getProperty("talrevia.server")?.takeIf { it.isNotBlank() }

    fun base(): String = server() ?: "https://app.skyhelp.example"

    /** Sign in; on ok the answer holds the session (Session.from). */
    suspend fun login(email: String, password: String): SiteApi.Res =
        SiteApi.post(
            "/api/app_login.php",
            JSONObject().put("email", email.trim()).put("password", password).put("device", Live.deviceName()),
            withToken = false,
        )

    /** Tell the server this install's token is no longer used; nobody waits for the answer. */
    fun logout(token: String) {
        val url = (Live.session?.appUrl ?: base()).trimEnd('/') + "/api/app_logout.php"
        val body = JSONObject().put("token", token).toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        http.newCall(Request.Builder().url(url).post(body).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) { response.close() }
        })
    }
}
