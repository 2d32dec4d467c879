// STAND-IN for the app's backend: the featured and square feeds (works, topics, recommendations,
// friends), a work's detail, its comments, likes and follows, and the gold timer's video count.
package standin.backend

import com.google.gson.JsonObject

/**
 * Serves the feed, work detail, comment, like, follow, friend and video-count routes straight from
 * the backend's in-memory tables, so every change a call makes shows up in the next read. Each
 * work row is rebuilt per request: the like and comment counts, and whether the caller liked the
 * work or follows its author, are counted afresh from the likes, comments and follows tables
 * rather than stored on the work. Feeds filter works by type and topic and sort them by their
 * createTime text, newest first. A like or follow request that would change nothing still answers
 * a plain ok.
 */
private fun JsonObject.of(key: String) = get(key).text()

/** A work as the feeds and the detail read it (FeaturedItemModel, FeedItemModel, NoteParticularsData), counted for [me]. */
private fun Backend.workRow(w: JsonObject, me: JsonObject): Map<String, Any?> {
    val id = w.of("id")
    val author = userByUid(w.of("uid"))
    val pics = w.getAsJsonArray("picUrl")?.map { it.asString }.orEmpty()
    return mapOf(
        "id" to id, "worksId" to id, "workType" to w.of("workType"), "text" to w.of("text"),
        "coverUrl" to w.of("cover"), "videoUrl" to w.of("videoUrl"), "picUrl" to pics.firstOrNull().orEmpty(),
        "uploadFileList" to pics.map { mapOf("picUrl" to it) },
        "userUid" to w.of("uid"), "userId" to author?.get("id").text(), "nickName" to author?.get("nickName").text(),
        "header" to author?.get("header").text(), "createTime" to w.of("createTime"), "visitNum" to (w.get("visitNum")?.asInt ?: 0),
        "likeNum" to table("likes").count { it.asJsonObject.of("worksId") == id },
        "isLike" to if (table("likes").any { it.asJsonObject.of("worksId") == id && it.asJsonObject.of("uid") == me.of("uid") }) 1 else 0,
        "commentNum" to table("comments").count { it.asJsonObject.of("worksId") == id },
        "isAttention" to if (follows(me.of("uid"), w.of("uid"))) 1 else 0,
    )
}

private fun Backend.follows(from: String, to: String) = table("follows").any { it.asJsonObject.of("from") == from && it.asJsonObject.of("to") == to }

/** Works newest first, of [workType] (1, 2 or 4; anything else: all) and topic [topic] (a work's topicType may list several: "'1','2'"). */
private fun Backend.works(workType: String, topic: String, skip: String = ""): List<JsonObject> =
    table("works").map { it.asJsonObject }
        .filter { workType !in setOf("1", "2", "4") || it.of("workType") == workType }
        .filter { topic.isEmpty() || it.of("topicType").split(',').map { t -> t.trim('\'', ' ') }.contains(topic) }
        .filter { it.of("id") != skip }
        .sortedByDescending { it.of("createTime") }

fun Backend.featuredRoutes() {
    route("happiness/Client/ClientIndex/topicTypes") { ok(table("topicTypes")) }
    // The 精选 feed; its cursors (order, sort, distinct flags) stay empty: one plain page run.
    route("api/works/index") { call ->
        val rows = works(call.str("workType"), call.str("topicType")).map { workRow(it, call.me) }
        mapOf(
            "code" to 0, "msg" to "ok", "list" to page(rows, call.int("pageNum", 1), call.int("pageSize", 10)),
            "order" to "", "sort" to "", "distinctFlag" to "", "distinctFlagEnd" to 0, "maxDistinct" to "", "preDistinctFlag" to null,
        )
    }
    route("api/works/index2recommend") { call ->
        val rows = works(call.str("workType"), call.str("topicType"), call.str("skipWorksId")).map { workRow(it, call.me) }
        ok(page(rows, call.int("pageNum", 1), call.int("pageSize", 10)))
    }
    route("api/works/info") { call ->
        val w = find("works", "id", call.str("worksId"))
        if (w == null) fail(404, "作品不存在") else ok(workRow(w, call.me))
    }
    route("happiness/Client/ClientComment/list") { call ->
        val rows = table("comments").map { it.asJsonObject }.filter { it.of("worksId") == call.str("works_id") }
            .sortedByDescending { it.of("time") }
            .map { c ->
                val u = userByUid(c.of("uid"))
                mapOf("id" to c.of("id"), "header" to u?.get("header").text(), "nick_name" to u?.get("nickName").text(), "comment" to c.of("content"), "diffDec" to c.of("time"))
            }
        ok(page(rows, call.int("page", 1), call.int("limit", 10))["records"])
    }
    route("happiness/Client/ClientComment/send") { call ->
        when {
            call.str("comment").isBlank() -> fail(400, "评论内容不能为空")
            find("works", "id", call.str("works_id")) == null -> fail(404, "作品不存在")
            else -> {
                table("comments").add(JsonObject().apply {
                    addProperty("id", nextId("comments")); addProperty("worksId", call.str("works_id")); addProperty("uid", call.me.of("uid"))
                    addProperty("content", call.str("comment")); addProperty("time", now()); addProperty("read", false)
                })
                ok(msg = "评论成功")
            }
        }
    }
    // cancel "2" likes, "1" takes the like back.
    route("happiness/Client/ClientCollectLike/click") { call ->
        val worksId = call.str("works_id")
        val likes = table("likes")
        val mine = likes.indexOfFirst { it.asJsonObject.of("worksId") == worksId && it.asJsonObject.of("uid") == call.me.of("uid") }
        when {
            find("works", "id", worksId) == null -> fail(404, "作品不存在")
            call.str("cancel") == "2" && mine < 0 -> ok(msg = "点赞成功").also {
                likes.add(JsonObject().apply { addProperty("uid", call.me.of("uid")); addProperty("worksId", worksId); addProperty("time", now()); addProperty("read", false) })
            }
            call.str("cancel") == "1" && mine >= 0 -> ok(msg = "已取消").also { likes.remove(mine) }
            else -> ok()
        }
    }
    // cancel "2" follows, "1" unfollows.
    route("happiness/Client/ClientAttention/attention") { call ->
        val me = call.me.of("uid")
        val to = call.str("attention_uid")
        val rows = table("follows")
        when {
            userByUid(to) == null || to == me -> fail(400, "用户不存在")
            call.str("cancel") == "2" && !follows(me, to) -> ok(msg = "关注成功").also {
                rows.add(JsonObject().apply { addProperty("from", me); addProperty("to", to); addProperty("time", now()); addProperty("read", false) })
            }
            call.str("cancel") == "1" -> ok(msg = "已取消关注").also {
                rows.indexOfFirst { it.asJsonObject.of("from") == me && it.asJsonObject.of("to") == to }.takeIf { it >= 0 }?.let { rows.remove(it) }
            }
            else -> ok()
        }
    }
    // Other users to befriend, as FriendItemModel reads them.
    route("api/user/recommend_friends") { call ->
        val rows = table("users").map { it.asJsonObject }
            .filter { it.of("uid") != call.me.of("uid") && it.get("deactivated")?.asBoolean != true }
            .map { u ->
                mapOf(
                    "uid" to u.of("uid"), "avatar" to u.of("header"), "nickname" to u.of("nickName"),
                    "sex" to when (u.of("gender")) { "1" -> "男"; "2" -> "女"; else -> "" }, "birth" to u.of("birth"), "profession" to u.of("like"),
                )
            }
        ok(page(rows, call.int("pageNum", 1), call.int("pageSize", 10)))
    }
    // The video gold timer's rounds: task 13 of the tasks table, as api/gold/doTask (GoldRoutes) counts them.
    route("api/gold/get_video_num") { call ->
        val done = table("taskLog").map { it.asJsonObject }.firstOrNull { it.of("uid") == call.me.of("uid") && it.of("taskId") == "13" }
        ok(mapOf("total" to find("tasks", "id", "13")!!.get("times").asInt, "finish" to (done?.get("finishTimes")?.asInt ?: 0)))
    }
}
