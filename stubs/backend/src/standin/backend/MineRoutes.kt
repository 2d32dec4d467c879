// STAND-IN for the app's backend: the profile pages' data (counts, works, badges, album pictures,
// profile edits), the watch history, and the OSS form upload that api/oss/policy points the app at
// (this server takes the post and keeps the file under its key, served under /media/).
package standin.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private const val OSS_KEY_ID = "standin-access-key"
private const val OSS_POLICY = "standin-policy"
private const val OSS_SIGNATURE = "standin-signature"

/** The profile fields api/user/edit/user changes. */
private val EDITABLE = listOf(
    "header", "gender", "birth", "zodiac", "province", "city", "district", "realProvince", "realCity", "realArea",
)

private fun Backend.userByIdOrUid(id: String): JsonObject? = find("users", "id", id) ?: userByUid(id)

private fun Backend.rows(table: String): List<JsonObject> = table(table).map { it.asJsonObject }

/** An OSS key as a URL of this server (a full URL stays as it is). */
fun Backend.keyUrl(key: String): String = if (key.startsWith("http")) key else mediaUrl(key)

fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

private fun Backend.counts(uid: String): Map<String, Any?> = mapOf(
    "code" to 0, "msg" to "ok",
    "countList" to mapOf(
        "attentionCount" to rows("follows").count { it.get("from").text() == uid },
        "fansCount" to rows("follows").count { it.get("to").text() == uid },
    ),
)

/** A work as FeaturedItemModel reads it, seen by the user [viewer]. */
private fun Backend.mineWorkItem(w: JsonObject, viewer: String): Map<String, Any?> {
    val id = w.get("id").text()
    val author = userByUid(w.get("uid").text())
    val likes = rows("likes").filter { it.get("worksId").text() == id }
    return mapOf(
        "id" to id, "worksId" to id, "coverUrl" to w.get("cover").text(), "text" to w.get("text").text(),
        "header" to author?.get("header").text(), "nickName" to author?.get("nickName").text(),
        "likeNum" to likes.size, "isLike" to if (likes.any { it.get("uid").text() == viewer }) 1 else 0,
        "commentNum" to rows("comments").count { it.get("worksId").text() == id },
        "isAttention" to if (rows("follows").any { it.get("from").text() == viewer && it.get("to").text() == w.get("uid").text() }) 1 else 0,
        "workType" to w.get("workType").text(), "visitNum" to (w.get("visitNum")?.asInt ?: 0),
        "userUid" to w.get("uid").text(), "coverRotate" to "", "videoUrl" to w.get("videoUrl").text(),
        "picUrl" to (w.getAsJsonArray("picUrl")?.firstOrNull()?.text() ?: ""),
    )
}

/** The newest log of each video or drama the caller watched, newest first. */
private fun Backend.watchLogs(call: Call, kind: String): Map<String, Any?> {
    val logs = rows("watchLogs")
        .filter { it.get("uid").text() == call.me.get("uid").text() && it.get("kind").text() == kind }
        .sortedByDescending { it.get("time").text() }
        .distinctBy { it.get("videoId").text() }
        .map {
            val cover = it.get("cover").text()
            mapOf(
                "id" to it.get("videoId").text(), "cid" to it.get("cid").text(), "title" to it.get("title").text(),
                "coverUrl" to if (kind == "video") cover else "", "pcoverUrl" to if (kind == "drama") cover else "",
                "workType" to if (kind == "drama") "2" else "1",
            )
        }
    return ok(page(logs, call.int("pageNum", 1), call.int("pageSize", 10)))
}

fun Backend.mineRoutes() {
    route("happiness/Client/ClientDynamic/remain") { call -> counts(call.me.get("uid").text()) }
    route("happiness/Client/ClientDynamic/otherCount") { call -> counts(call.str("user_uid")) }

    // userId (an id or a uid) names the author; isLike and isAttention are the caller's.
    route("api/works/get/user/works") { call ->
        val author = userByIdOrUid(call.str("userId"))?.get("uid").text()
        val pageNo = call.int("pageNo", 1).coerceAtLeast(1)
        val pageSize = call.int("pageSize", 10)
        val works = rows("works").filter { it.get("uid").text() == author }.sortedByDescending { it.get("createTime").text() }
        val viewer = call.me.get("uid").text()
        mapOf("code" to 0, "msg" to "ok", "worksList" to works.drop((pageNo - 1) * pageSize).take(pageSize).map { mineWorkItem(it, viewer) })
    }

    route("api/user/user_badge") { call ->
        val owned = rows("userBadges").filter { it.get("uid").text() == call.str("uid") }.map { it.get("badgeId").text() }
        val badges = rows("badges").map { mapOf("badgeId" to it.get("badgeId").text(), "name" to it.get("name").text(), "status" to if (it.get("badgeId").text() in owned) 1 else 0) }
        mapOf("code" to 0, "msg" to "ok", "list" to badges)
    }

    // Only the caller's own profile; only the fields given change. An avatar comes as its OSS key.
    route("api/user/edit/user") { call ->
        val me = call.me
        if (call.str("id") != me.get("id").text() && call.str("id") != me.get("uid").text()) return@route fail(403, "无权修改该用户")
        EDITABLE.filter { call.body.has(it) }.forEach { field ->
            me.addProperty(field, if (field == "header") keyUrl(call.str(field)) else call.str(field))
        }
        ok()
    }

    // Pictures: type "1" the user's album, type "2" a note's pictures (a new note gets its worksId here).
    route("api/file/get") { call ->
        val owner = userByIdOrUid(call.str("userId"))?.get("uid").text()
        val type = call.str("type").ifEmpty { "1" }
        val pics = rows("pictures").filter { it.get("uid").text() == owner && it.get("type").text() == type }
            .sortedByDescending { it.get("id").text().toLongOrNull() ?: 0 }
        mapOf("code" to 0, "msg" to "ok", "urls" to pics.map { mapOf("picId" to it.get("id").text(), "picUrl" to it.get("picUrl").text(), "worksId" to it.get("worksId").text()) })
    }
    route("api/file/upload") { call ->
        val keys = (call.body.getAsJsonArray("picValue") ?: JsonArray()).map { it.asJsonObject.get("url").text() }
        if (keys.isEmpty()) return@route fail(400, "请选择图片")
        val files = db.getAsJsonObject("files")
        if (keys.any { !it.startsWith("http") && !files.has(it) }) return@route fail(400, "图片未上传")
        val type = call.str("type").ifEmpty { "2" }
        val worksId = when {
            type == "1" -> ""
            call.str("worksId").isNotEmpty() -> call.str("worksId")
            else -> ((rows("works").map { it.get("id").text() } + rows("pictures").map { it.get("worksId").text() })
                .mapNotNull { it.toLongOrNull() }.maxOrNull() ?: 0).plus(1).toString()
        }
        keys.forEach { key ->
            table("pictures").add(JsonObject().apply {
                addProperty("id", nextId("pictures")); addProperty("uid", call.me.get("uid").text())
                addProperty("type", type); addProperty("worksId", worksId); addProperty("picUrl", keyUrl(key))
            })
        }
        mapOf("code" to 0, "msg" to "ok", "worksId" to worksId)
    }
    route("api/file/delete") { call ->
        val pic = rows("pictures").firstOrNull { it.get("id").text() == call.str("picId") && it.get("uid").text() == call.me.get("uid").text() }
            ?: return@route fail(404, "图片不存在")
        table("pictures").remove(pic)
        ok()
    }

    route("api/oss/policy") {
        ok(mapOf("url" to baseUrl + "oss/upload", "accessKey" to OSS_KEY_ID, "policy" to OSS_POLICY, "signature" to OSS_SIGNATURE, "cdnUrl" to baseUrl + "media/"))
    }
    // The OSS PostObject form: key, policy, OSSAccessKeyId, signature, then the file. OSS's own
    // client sends no app token, so this route is public; the policy's values are what it checks.
    route("oss/upload", public = true) { call ->
        val boundary = call.raw.getHeader("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return@route MockResponse().setResponseCode(400)
        val fields = HashMap<String, String>()
        var file: ByteArray? = null
        MultipartReader(call.raw.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = part.headers["Content-Disposition"].orEmpty().substringAfter("name=\"").substringBefore('"')
                if (name == "file") file = part.body.readByteArray() else fields[name] = part.body.readUtf8()
            }
        }
        val key = fields["key"].orEmpty()
        // Real OSS checks the signature as an HMAC of the policy made with the key's secret, and
        // it enforces the policy's expiry and conditions. Here the three form values need only
        // equal the fixed strings above. On success real OSS answers 204 with no body unless
        // success_action_status asks for another code, while this answers 200.
        when {
            fields["OSSAccessKeyId"] != OSS_KEY_ID || fields["policy"] != OSS_POLICY || fields["signature"] != OSS_SIGNATURE ->
                MockResponse().setResponseCode(403)
            key.isBlank() || file == null -> MockResponse().setResponseCode(400)
            else -> { storeFile(key, file!!); MockResponse().setResponseCode(200) }
        }
    }

    // watchLogs rows: {uid, kind "video"|"drama", videoId, cid, title, cover, time}.
    route("api/short_video/watch_log_list") { call -> watchLogs(call, "video") }
    route("api/short_drama/watch_log_list") { call -> watchLogs(call, "drama") }
}
