// STAND-IN for the app's backend: the user's notices (likes and comments others gave the user's
// works, new fans), their unread counts and read marks, and following a user.
package standin.backend

import com.google.gson.JsonObject
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

private fun JsonObject.isRead(): Boolean = get("read")?.takeIf { !it.isJsonNull }?.asBoolean == true

/** How long ago [time] was, as the app shows it ("3天前"); a time not yet passed shows its date. */
private fun diffDec(time: String): String {
    val then = runCatching { LocalDateTime.parse(time, TIME) }.getOrNull() ?: return time
    val ago = Duration.between(then, LocalDateTime.now())
    return when {
        ago.isNegative -> time.take(10)
        ago.toMinutes() < 1 -> "刚刚"
        ago.toHours() < 1 -> "${ago.toMinutes()}分钟前"
        ago.toDays() < 1 -> "${ago.toHours()}小时前"
        ago.toDays() < 30 -> "${ago.toDays()}天前"
        else -> time.take(10)
    }
}

/** Rows of [table] (likes or comments) others made on [me]'s works, newest first, each with its work. */
private fun Backend.received(table: String, me: String): List<Pair<JsonObject, JsonObject>> {
    val works = table("works").map { it.asJsonObject }.filter { it.get("uid").text() == me }.associateBy { it.get("id").text() }
    return table(table).map { it.asJsonObject }
        .filter { it.get("uid").text() != me }
        .mapNotNull { row -> works[row.get("worksId").text()]?.let { row to it } }
        .sortedByDescending { it.first.get("time").text() }
}

/** Follows of [me] by others, newest first. */
private fun Backend.fans(me: String): List<JsonObject> =
    table("follows").map { it.asJsonObject }.filter { it.get("to").text() == me }.sortedByDescending { it.get("time").text() }

private fun Backend.follows(from: String, to: String): Boolean =
    table("follows").any { it.asJsonObject.get("from").text() == from && it.asJsonObject.get("to").text() == to }

/** Marks the notices of [type] (1 likes, 2 comments, 3 fans) addressed to [me] read. */
private fun Backend.markRead(type: Int, me: String) {
    val rows = when (type) {
        1 -> received("likes", me).map { it.first }
        2 -> received("comments", me).map { it.first }
        3 -> fans(me)
        else -> emptyList()
    }
    rows.forEach { it.addProperty("read", true) }
}

private fun <T> List<T>.pageOf(call: Call): List<T> {
    val limit = call.int("limit", 10)
    return drop((call.int("page", 1).coerceAtLeast(1) - 1) * limit).take(limit)
}

/** A notice row's sender and work, as LikeReceiveModel and CommentReceiveModel read them. */
private fun Backend.noticeRow(row: JsonObject, work: JsonObject): MutableMap<String, Any?> {
    val sender = userByUid(row.get("uid").text())
    return mutableMapOf(
        "header" to sender?.get("header").text(), "nick_name" to sender?.get("nickName").text(),
        "diffDec" to diffDec(row.get("time").text()), "is_read" to if (row.isRead()) 1 else 0,
        "pic_url" to work.get("cover").text(), "text" to work.get("text").text(),
        "works_id" to work.get("id").text(), "work_type" to work.get("workType").text(), "user_uid" to work.get("uid").text(),
    )
}

/** A follow as FansItemModel reads it, showing the user [shown] (the fan, or the one followed). */
private fun Backend.followRow(row: JsonObject, shown: String, mutual: Boolean): Map<String, Any?> {
    val user = userByUid(shown)
    return mapOf(
        "id" to shown, "header" to user?.get("header").text(), "nick_name" to user?.get("nickName").text(),
        "create_time" to row.get("time").text(), "is_mutual" to if (mutual) "1" else "0",
        "user_uid" to row.get("from").text(), "attention_uid" to row.get("to").text(),
    )
}

fun Backend.messageRoutes() {
    route("api/user/get_unread_notice_count") { call ->
        val me = call.me.get("uid").text()
        ok(mapOf(
            "unread_like" to received("likes", me).count { !it.first.isRead() },
            "unread_comment" to received("comments", me).count { !it.first.isRead() },
            "unread_fans" to fans(me).count { !it.isRead() },
        ))
    }
    route("api/user/set_notice_read") { call -> markRead(call.int("type"), call.me.get("uid").text()); ok() }
    route("happiness/Client/ClientCollectLike/read") { call -> markRead(1, call.me.get("uid").text()); ok() }
    route("happiness/Client/ClientComment/read") { call -> markRead(2, call.me.get("uid").text()); ok() }
    route("happiness/Client/ClientAttention/read") { call -> markRead(3, call.me.get("uid").text()); ok() }

    route("happiness/Client/ClientCollectLike/receive") { call ->
        ok(received("likes", call.me.get("uid").text()).pageOf(call).map { (row, work) ->
            noticeRow(row, work) + mapOf("id" to work.get("id").text() + "_" + row.get("uid").text(), "type" to 2)
        })
    }
    route("happiness/Client/ClientComment/receive") { call ->
        ok(received("comments", call.me.get("uid").text()).pageOf(call).map { (row, work) ->
            noticeRow(row, work) + mapOf("id" to row.get("id").text(), "comment" to row.get("content").text())
        })
    }
    route("happiness/Client/ClientAttention/fansList") { call ->
        val me = call.me.get("uid").text()
        ok(fans(me).pageOf(call).map { followRow(it, it.get("from").text(), follows(me, it.get("from").text())) })
    }
    route("happiness/Client/ClientAttention/attendList") { call ->
        val me = call.me.get("uid").text()
        val attending = table("follows").map { it.asJsonObject }.filter { it.get("from").text() == me }.sortedByDescending { it.get("time").text() }
        ok(attending.pageOf(call).map { followRow(it, it.get("to").text(), follows(it.get("to").text(), me)) })
    }
}
