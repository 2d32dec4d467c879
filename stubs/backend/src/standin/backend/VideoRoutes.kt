// STAND-IN for the app's backend: the home feeds of short videos (api/short_video/...) and short
// dramas (api/short_drama/...): their pages, collections, likes, comments and watch logs.
package standin.backend

import com.google.gson.JsonObject

/** A video or drama episode as VideoModel reads it, with counts from the tables of [area]. */
private fun Backend.videoRow(area: String, v: JsonObject, me: JsonObject): Map<String, Any?> {
    val id = v.get("id").text()
    val likes = table("${area}Likes").map { it.asJsonObject }.filter { it.get("videoId").text() == id }
    return mapOf(
        "id" to id, "title" to v.get("title").text(), "cname" to v.get("cname").text(), "cid" to v.get("cid").text(),
        "likeNum" to likes.size, "isLike" to if (likes.any { it.get("uid").text() == me.get("uid").text() }) 1 else 0,
        "commentNum" to table("${area}Comments").count { it.asJsonObject.get("videoId").text() == id },
        "userUid" to v.get("uid").text(), "uavatar" to userByUid(v.get("uid").text())?.get("header").text(),
        "coverUrl" to v.get("cover").text(), "videoUrl" to v.get("videoUrl").text(),
    )
}

/** The routes of one area: [path] "api/short_video" over the tables shortVideos, shortVideoLikes … */
private fun Backend.videoArea(path: String, area: String) {
    fun rows(call: Call) = table("${area}s").map { videoRow(area, it.asJsonObject, call.me) }
    fun me(call: Call) = call.me.get("uid").text()
    // The feed: pages of all videos; minute is the server's cursor, sent back as it came.
    route("$path/v2/index") { call ->
        mapOf("code" to 0, "msg" to "ok", "data" to page(rows(call), call.int("pageNum", 1), call.int("pageSize", 3)), "minute" to call.str("minute"))
    }
    // One collection's episodes in order (pageSize -1: all of them).
    route("$path/all_by_cid") { call ->
        ok(page(rows(call).filter { it["cid"] == call.str("cid") }, call.int("pageNum", 1), call.int("pageSize", -1)))
    }
    route("$path/do_like") { call ->
        val likes = table("${area}Likes")
        if (likes.none { it.asJsonObject.get("videoId").text() == call.str("id") && it.asJsonObject.get("uid").text() == me(call) }) {
            likes.add(JsonObject().apply { addProperty("uid", me(call)); addProperty("videoId", call.str("id")) })
        }
        ok()
    }
    route("$path/cancel_like") { call ->
        val likes = table("${area}Likes")
        likes.removeAll { it.asJsonObject.get("videoId").text() == call.str("id") && it.asJsonObject.get("uid").text() == me(call) }
        ok()
    }
    // Newest first.
    route("$path/comment_list") { call ->
        val list = table("${area}Comments").map { it.asJsonObject }.filter { it.get("videoId").text() == call.str("id") }.reversed().map { c ->
            val u = userByUid(c.get("uid").text())
            mapOf("id" to c.get("id").text(), "uavatar" to u?.get("header").text(), "unickName" to u?.get("nickName").text(),
                "content" to c.get("content").text(), "createTime" to c.get("time").text())
        }
        ok(page(list, call.int("pageNum", 1), call.int("pageSize", 15)))
    }
    route("$path/do_comment") { call ->
        val content = call.str("commentContent")
        if (content.isBlank() || table("${area}s").none { it.asJsonObject.get("id").text() == call.str("id") }) return@route fail(500, "评论失败")
        table("${area}Comments").add(JsonObject().apply {
            addProperty("id", nextId("${area}Comments")); addProperty("videoId", call.str("id")); addProperty("uid", me(call))
            addProperty("content", content); addProperty("time", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '))
        })
        ok()
    }
    // The latest watch of each video is kept once, in the watchLogs table that the watch history
    // lists: {uid, kind "video"|"drama", videoId, cid, title, cover, time}.
    route("$path/watch_log_save") { call ->
        val kind = if (area == "shortVideo") "video" else "drama"
        val v = find("${area}s", "id", call.str("id")) ?: return@route fail(500, "视频不存在")
        val logs = table("watchLogs")
        logs.removeAll { it.asJsonObject.get("videoId").text() == call.str("id") && it.asJsonObject.get("uid").text() == me(call) && it.asJsonObject.get("kind").text() == kind }
        logs.add(JsonObject().apply {
            addProperty("uid", me(call)); addProperty("kind", kind); addProperty("videoId", call.str("id"))
            addProperty("cid", v.get("cid").text()); addProperty("title", v.get("title").text()); addProperty("cover", v.get("cover").text())
            addProperty("time", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '))
        })
        ok()
    }
}

fun Backend.videoRoutes() {
    videoArea("api/short_video", "shortVideo")
    videoArea("api/short_drama", "shortDrama")
    // Today's gold for watching short videos: the watches so far out of the day's total.
    route("api/short_video/get_gold_award_num") { call ->
        val total = db.get("shortVideoGoldTotal")?.asInt ?: 0
        val watched = table("watchLogs").count { it.asJsonObject.get("uid").text() == call.me.get("uid").text() && it.asJsonObject.get("kind").text() == "video" }
        ok(mapOf("total" to total, "finish" to minOf(watched, total)))
    }
}
