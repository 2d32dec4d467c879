// STAND-IN for the app's backend: login, the user's own data and the app's audit status.
package standin.backend

import com.google.gson.JsonObject

/** The login reply's user, as UserInfoModel reads it. */
fun Backend.loginUser(u: JsonObject): Map<String, Any?> = mapOf(
    "id" to u.get("id").text(), "uid" to u.get("uid").text(), "nickName" to u.get("nickName").text(),
    "avatar" to u.get("header").text(), "gender" to u.get("gender").text(), "mobile" to u.get("mobile").text(),
    "charmValue" to u.get("charmValue")?.asLong, "isAgent" to u.get("isAgent")?.asInt,
)

/** Logs in the WeChat account [openid], creating its user on first login. */
fun Backend.loginOpenId(openid: String): Map<String, Any?> {
    val user = find("users", "openid", openid) ?: JsonObject().also { u ->
        val id = nextId("users")
        u.addProperty("id", id); u.addProperty("uid", "u$id"); u.addProperty("openid", openid)
        u.addProperty("nickName", "微信用户$id"); u.addProperty("header", mediaUrl("avatar$id.png"))
        u.addProperty("gender", "0"); u.addProperty("mobile", ""); u.addProperty("charmValue", 0); u.addProperty("isAgent", 0)
        table("users").add(u)
    }
    if (user.get("deactivated")?.asBoolean == true) {
        return mapOf("code" to 500, "msg" to "账户已注销", "reset_key" to "reset-" + user.get("uid").text())
    }
    return mapOf("code" to 0, "msg" to "登录成功", "token" to newToken(user.get("uid").text()), "userInfo" to loginUser(user))
}

fun Backend.userRoutes() {
    // WeChat's code names the account before its first '.', (the stand-in cannot ask WeChat), and
    // like WeChat's, each code is good once.
    route("api/user/login_by_app", public = true) { call ->
        val code = call.str("code")
        val used = db.getAsJsonArray("usedCodes")
        when {
            code.isBlank() -> fail(40029, "无效的code")
            used.any { it.asString == code } -> fail(40163, "code已被使用，请重新授权")
            else -> { used.add(code); loginOpenId(code.substringBefore('.')) }
        }
    }
    route("api/user/login_by_app2", public = true) { call ->
        val openid = call.str("openid")
        if (openid.isBlank()) fail(40029, "无效的openid") else loginOpenId(openid)
    }
    route("api/init/get_app_audit_status", public = true) {
        val audit = db.getAsJsonObject("audit")
        mapOf("code" to 0, "msg" to "ok", "status_v2" to audit.get("status_v2").asInt, "release_version" to audit.get("release_version").text())
    }
    // The user's profile; userId (a user's id or uid) picks another user, none the caller.
    route("api/user/get/wx/user/info") { call ->
        val u = call.str("userId").takeIf { it.isNotEmpty() }?.let { id -> find("users", "id", id) ?: userByUid(id) } ?: call.me
        mapOf("code" to 0, "msg" to "ok", "wxInfo" to u)
    }
    route("api/user/v2/get_user_info") { call ->
        val other = call.str("userId")
        val following = table("follows").any { it.asJsonObject.get("from").text() == call.me.get("uid").text() && it.asJsonObject.get("to").text() == other }
        mapOf("code" to 0, "msg" to "ok", "wxInfo" to mapOf("isAttention" to if (following) 1 else 0))
    }
}
