package com.talrevia.stub

import org.json.JSONObject

// Temporary, not reported: helper 2 writes the real StubSettings.
object StubSettings {
    fun handle(server: StubServer, acct: StubServer.Account, action: String, body: JSONObject): JSONObject =
        JSONObject().put("ok", false).put("error", "Unknown action.").put("code", "bad_input")
}
