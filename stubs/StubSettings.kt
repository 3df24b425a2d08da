/*
 * Part of the stand-in for the site's server (see StubServer.kt), for tests and tries: the
 * settings pages' /api/lc_settings.php actions, kept in memory per site.
 */
package com.talrevia.stub

import java.util.Base64
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * The actions of /api/lc_settings.php: each site's settings pages are kept in memory; a get answers
 * the stored page, a save checks its input (code "bad_input" when a value is refused) and answers
 * the stored page with a "message". Team and bans read and change the server's own lists.
 */
object StubSettings {
    private const val ALIAS_MIN = 3; private const val ALIAS_MAX = 30; private const val URL_MAX = 300
    private const val BRAND_MAX = 40; private const val PROMO_TEXT_MAX = 60; private const val GREET_MAX = 300
    private const val LABEL_MAX = 40; private const val TITLE_MAX = 60; private const val INTRO_MAX = 300
    private const val PROMPT_MAX = 8000; private const val TURNS_MAX = 50
    private val SHAPES = listOf("3:1" to "Wide", "4:1" to "Slim", "2:1" to "Tall")
    private val MODES = listOf("ai" to "The AI answers; you can take over any chat", "off" to "Only people answer (AI off)")
    private val LANGS = listOf("auto" to "The visitor's language", "en" to "English", "es" to "Spanish", "de" to "German", "fr" to "French")
    private val PC_KEYS = listOf("email" to "Email", "phone" to "Phone", "userid" to "Customer number")

    private class Site {
        val linkKey = "k" + java.util.UUID.randomUUID().toString().replace("-", "").take(10)
        var alias = ""
        val branding = JSONObject().put("mode", "default").put("prefix", "").put("text", "").put("url", "")
        val promo = JSONObject().put("on", false).put("text", "").put("link_type", "none").put("url", "").put("shape", "3:1").put("img", "")
        val prechat = JSONObject().put("on", false).put("guest", true).put("f_name", "").put("f_title", "").put("f_intro", "")
            .put("fields", JSONArray(PC_KEYS.map { (k, l) -> JSONObject().put("key", k).put("label", l).put("on", false).put("required", false) }))
        val greeting = JSONObject().put("on", true).put("text", "").put("auto_on", false).put("auto_min", 1)
        val ai = JSONObject().put("ai_mode", "ai").put("reply_language", "auto").put("widget_lang", "auto")
        val prompt = JSONObject().put("system_prompt", "").put("history_turns", 20)
    }

    private val sites = WeakHashMap<StubServer, HashMap<String, Site>>()

    /** Forgets every site's settings (for StubServer.reset). */
    fun reset(server: StubServer) = synchronized(server.lock) { sites.remove(server); Unit }

    fun handle(server: StubServer, acct: StubServer.Account, action: String, body: JSONObject): JSONObject = synchronized(server.lock) {
        val s = sites.getOrPut(server) { HashMap() }.getOrPut(acct.siteKey) { Site() }
        when (action) {
            "install_get" -> page(install(server, s))
            "alias_save" -> aliasSave(server, s, body.optString("alias").trim().lowercase())
            "widget_branding_get" -> page(branding(s))
            "widget_branding_save" -> brandingSave(s, body)
            "widget_promo_get" -> page(promo(s))
            "widget_promo_save" -> promoSave(server, s, body)
            "widget_prechat_get" -> page(prechat(s))
            "widget_prechat_save" -> prechatSave(s, body)
            "widget_greeting_get" -> page(greeting(s))
            "widget_greeting_save" -> greetingSave(s, body)
            "ai_settings_get" -> page(ai(s))
            "ai_settings_save" -> aiSave(s, body)
            "ai_prompt_get" -> page(prompt(s))
            "ai_prompt_save" -> promptSave(s, body)
            "team_list" -> page(team(server, acct))
            "team_add" -> teamAdd(server, acct, body)
            "ban_list" -> page(bans(server))
            "ban_unban" -> unban(server, body.optLong("id"))
            else -> StubServer.fail("Unknown action.", "bad_action")
        }
    }

    // ── answers ──

    private fun page(j: JSONObject, message: String? = null) = JSONObject(j.toString()).put("ok", true).apply { if (message != null) put("message", message) }
    private fun bad(error: String) = StubServer.fail(error, "bad_input")
    /** The first message whose condition holds, or null when every check passes. */
    private fun refused(vararg checks: Pair<Boolean, String>): String? = checks.firstOrNull { it.first }?.second
    private fun len(s: String) = s.codePointCount(0, s.length)
    private fun opts(l: List<Pair<String, String>>) = JSONArray(l.map { (v, t) -> JSONObject().put("value", v).put("label", t) })
    private fun badUrl(url: String): String? = refused(
        url.startsWith("http://", true) to "Please use a secure link that starts with https://",
        (url.isNotEmpty() && !Regex("https://[^\\s/]+\\.[^\\s]+", RegexOption.IGNORE_CASE).matches(url)) to "That is not a web address (https://…).",
        (len(url) > URL_MAX) to "The link can be at most $URL_MAX characters.")

    // ── install ──

    private fun install(server: StubServer, s: Site): JSONObject {
        val prefix = server.baseUrl + "/c/"
        return JSONObject().put("link", prefix + s.alias.ifEmpty { s.linkKey }).put("link_key", s.linkKey)
            .put("embed", "<script src=\"${server.baseUrl}/widget.js\" data-key=\"${s.linkKey}\" async></script>")
            .put("alias_ready", true).put("alias", s.alias).put("alias_prefix", prefix)
            .put("alias_min", ALIAS_MIN).put("alias_max", ALIAS_MAX)
            .put("alias_note", "A short name for your chat link: letters a-z, digits and dashes. Leave it empty to use the link key.")
    }

    private fun aliasSave(server: StubServer, s: Site, alias: String): JSONObject {
        refused(
            (alias.isNotEmpty() && len(alias) !in ALIAS_MIN..ALIAS_MAX) to "The link name needs $ALIAS_MIN to $ALIAS_MAX characters.",
            (alias.isNotEmpty() && !Regex("[a-z0-9]+(-[a-z0-9]+)*").matches(alias)) to "Use only letters a-z, digits and dashes (not at the start or end).",
        )?.let { return bad(it) }
        s.alias = alias
        return page(install(server, s), if (alias.isEmpty()) "Link name removed." else "Link name saved.")
    }

    // ── widget pages ──

    private fun branding(s: Site) = JSONObject(s.branding.toString()).put("ready", true).put("max", BRAND_MAX).put("url_max", URL_MAX)

    private fun brandingSave(s: Site, b: JSONObject): JSONObject {
        val mode = b.optString("mode"); val prefix = b.optString("prefix").trim(); val text = b.optString("text").trim(); val url = b.optString("url").trim()
        refused(
            (mode != "default" && mode != "custom") to "Choose how the line is shown.",
            (len(prefix) > BRAND_MAX || len(text) > BRAND_MAX) to "Each text can be at most $BRAND_MAX characters.",
            (mode == "custom" && text.isEmpty()) to "Type the link text of your line.",
        )?.let { return bad(it) }
        badUrl(url)?.let { return bad(it) }
        s.branding.put("mode", mode).put("prefix", prefix).put("text", text).put("url", url)
        return page(branding(s), "Branding saved.")
    }

    private fun promo(s: Site) = JSONObject(s.promo.toString()).put("ready", true).put("hidden", false)
        .put("text_max", PROMO_TEXT_MAX).put("url_max", URL_MAX).put("shapes", opts(SHAPES))

    private fun promoSave(server: StubServer, s: Site, b: JSONObject): JSONObject {
        val text = b.optString("text").trim(); val type = b.optString("link_type"); val url = b.optString("url").trim()
        val shape = b.optString("shape"); val image = b.optString("image")
        val bytes = if (image.isEmpty()) null else try {
            Base64.getDecoder().decode(Regex("data:image/[a-z]+;base64,(.+)").matchEntire(image)!!.groupValues[1])
        } catch (_: Exception) { return bad("The picture could not be read.") }
        refused(
            (len(text) > PROMO_TEXT_MAX) to "The text can be at most $PROMO_TEXT_MAX characters.",
            (type != "none" && type != "url") to "Choose what a tap on the banner does.",
            (type == "url" && url.isEmpty()) to "Type your link, or choose \"No link\".",
            SHAPES.none { it.first == shape } to "Choose one of the shapes.",
            (bytes != null && bytes.size > 2_000_000) to "The picture is too large.",
            (b.optBoolean("on") && bytes == null && s.promo.optString("img").isEmpty()) to "Choose a picture for your banner, or turn it off.",
            (bytes == null && s.promo.optString("img").isNotEmpty() && shape != s.promo.optString("shape")) to "You chose a new shape: please choose the picture again.",
        )?.let { return bad(it) }
        if (type == "url") badUrl(url)?.let { return bad(it) }
        if (bytes != null) {
            val name = "promo-${server.nextId()}.webp"
            server.files[name] = "image/webp" to bytes
            s.promo.put("img", "${server.baseUrl}/files/$name")
        }
        s.promo.put("on", b.optBoolean("on")).put("text", text).put("link_type", type).put("url", if (type == "url") url else "").put("shape", shape)
        return page(promo(s), "Promotion saved.")
    }

    private fun prechat(s: Site) = JSONObject(s.prechat.toString()).put("ready", true)
        .put("def_f_name", "Your name").put("def_f_title", "Before we start")
        .put("def_f_intro", "Tell us a little about you, or skip this.").put("def_f_intro_req", "Please fill in the form so we can help you.")
        .put("max_label", LABEL_MAX).put("max_title", TITLE_MAX).put("max_intro", INTRO_MAX)

    private fun prechatSave(s: Site, b: JSONObject): JSONObject {
        val name = b.optString("f_name").trim(); val title = b.optString("f_title").trim(); val intro = b.optString("f_intro").trim()
        val given = b.optJSONArray("fields") ?: JSONArray()
        val fields = (0 until given.length()).mapNotNull { given.optJSONObject(it) }
        refused(
            (len(title) > TITLE_MAX) to "The title can be at most $TITLE_MAX characters.",
            (len(intro) > INTRO_MAX) to "The intro can be at most $INTRO_MAX characters.",
            (len(name) > LABEL_MAX || fields.any { len(it.optString("label").trim()) > LABEL_MAX }) to "Each label can be at most $LABEL_MAX characters.",
            fields.any { f -> PC_KEYS.none { it.first == f.optString("key") } } to "Unknown form field.",
            fields.any { it.optBoolean("on") && it.optString("label").isBlank() } to "Give every field you ask for a label.",
        )?.let { return bad(it) }
        val stored = JSONArray(PC_KEYS.map { (k, l) ->
            val f = fields.firstOrNull { it.optString("key") == k }
            val on = f?.optBoolean("on") ?: false
            JSONObject().put("key", k).put("label", f?.optString("label")?.trim()?.ifEmpty { l } ?: l).put("on", on).put("required", on && f?.optBoolean("required") == true)
        })
        s.prechat.put("on", b.optBoolean("on")).put("guest", b.optBoolean("guest", true))
            .put("f_name", name).put("f_title", title).put("f_intro", intro).put("fields", stored)
        return page(prechat(s), "Pre-chat form saved.")
    }

    private fun greeting(s: Site) = JSONObject(s.greeting.toString()).put("ready", true)
        .put("def_text", "Hi! How can we help you today?").put("max", GREET_MAX).put("auto", JSONObject().put("min", 1).put("max", 60))

    private fun greetingSave(s: Site, b: JSONObject): JSONObject {
        val text = b.optString("text").trim(); val autoOn = b.optBoolean("auto_on"); val min = b.optInt("auto_min", 0)
        refused(
            (len(text) > GREET_MAX) to "The greeting can be at most $GREET_MAX characters.",
            (autoOn && min !in 1..60) to "Choose 1 to 60 minutes.",
        )?.let { return bad(it) }
        s.greeting.put("on", b.optBoolean("on")).put("text", text).put("auto_on", autoOn).put("auto_min", if (autoOn) min else s.greeting.optInt("auto_min", 1))
        return page(greeting(s), "Greeting saved.")
    }

    // ── AI ──

    private fun ai(s: Site) = JSONObject(s.ai.toString()).put("modes", opts(MODES)).put("languages", opts(LANGS))

    private fun aiSave(s: Site, b: JSONObject): JSONObject {
        val mode = b.optString("ai_mode"); val reply = b.optString("reply_language"); val widget = b.optString("widget_lang")
        refused(
            MODES.none { it.first == mode } to "Choose who answers.",
            (LANGS.none { it.first == reply } || LANGS.none { it.first == widget }) to "Choose one of the languages.",
        )?.let { return bad(it) }
        s.ai.put("ai_mode", mode).put("reply_language", reply).put("widget_lang", widget)
        return page(ai(s), "AI settings saved.")
    }

    private fun prompt(s: Site) = JSONObject(s.prompt.toString()).put("prompt_max", PROMPT_MAX).put("turns_max", TURNS_MAX)

    private fun promptSave(s: Site, b: JSONObject): JSONObject {
        val text = b.optString("system_prompt").trim(); val turns = b.optInt("history_turns", -1)
        refused(
            (len(text) > PROMPT_MAX) to "The prompt can be at most $PROMPT_MAX characters.",
            (turns !in 1..TURNS_MAX) to "Earlier messages: choose 1 to $TURNS_MAX.",
        )?.let { return bad(it) }
        s.prompt.put("system_prompt", text).put("history_turns", turns)
        return page(prompt(s), "System prompt saved.")
    }

    // ── team and bans ──

    private fun team(server: StubServer, acct: StubServer.Account) = JSONObject().put("members", JSONArray(
        server.accounts.filter { it.siteKey == acct.siteKey }.map {
            JSONObject().put("id", it.id).put("email", it.email).put("full_name", it.fullName).put("owner", it.ctype == "owner")
                .put("status", it.status).put("last_login", it.lastLogin ?: "")
        }))

    private fun teamAdd(server: StubServer, acct: StubServer.Account, b: JSONObject): JSONObject {
        if (acct.ctype != "owner") return StubServer.fail("Only the owner can add team members.", "forbidden")
        val name = b.optString("full_name").trim(); val email = b.optString("email").trim(); val pass = b.optString("password")
        refused(
            name.isEmpty() to "Please enter a name.",
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) to "Please enter a valid email address.",
            (pass.length < 8) to "The password needs at least 8 characters.",
            server.accounts.any { it.email.equals(email, true) } to "This email already has an account.",
        )?.let { return bad(it) }
        server.accounts += StubServer.Account(server.nextId(), email, name, pass, "admin", siteKey = acct.siteKey)
        return page(team(server, acct), "$name was added. They can sign in with $email now.")
    }

    private fun bans(server: StubServer) = JSONObject().put("bans", JSONArray(server.bans.sortedByDescending { it.id }.map {
        JSONObject().put("id", it.id).put("ip_address", it.ip).put("reason", it.reason).put("by", it.by).put("status", it.status)
            .put("count", it.count).put("banned_at", it.bannedAt).put("ends", it.ends)
    }))

    private fun unban(server: StubServer, id: Long): JSONObject {
        val ban = server.bans.firstOrNull { it.id == id && it.status == "active" } ?: return bad("This ban is no longer active.")
        ban.status = "lifted"
        server.broadcast(StubServer.frame("ban_status_updated").put("ip_address", ban.ip).put("banned", false))
        return page(bans(server), "IP ${ban.ip} unbanned.")
    }
}
