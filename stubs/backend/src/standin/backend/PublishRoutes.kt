// STAND-IN for the app's backend: publishing a note (text, pictures or a video). The topics a
// video may carry, the video's record after its OSS upload (api/file/upload_video, which like
// api/file/upload gives the new note its worksId) and the note itself (api/works/add), which
// joins the `works` table read by the user's works and the feeds. A video note's cover is the
// video's URL with .png, which media() answers with a placeholder, as a server makes a frame.
package standin.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** One more than the largest worksId in use: works, note pictures and uploaded videos. */
private fun Backend.nextWorksId(): String =
    ((table("works").map { it.asJsonObject.get("id").text() } +
        table("pictures").map { it.asJsonObject.get("worksId").text() } +
        table("videoUploads").map { it.asJsonObject.get("worksId").text() })
        .mapNotNull { it.toLongOrNull() }.maxOrNull() ?: 0).plus(1).toString()

fun Backend.publishRoutes() {
    route("happiness/Client/ClientIndex/topicTypesTwo") { ok(table("topicTypes")) }

    // The video is already on OSS under its key; the note's worksId is given here.
    route("api/file/upload_video") { call ->
        val key = call.str("videoUrl")
        if (key.isBlank() || (!key.startsWith("http") && !db.getAsJsonObject("files").has(key))) return@route fail(400, "视频未上传")
        val worksId = nextWorksId()
        table("videoUploads").add(JsonObject().apply {
            addProperty("worksId", worksId); addProperty("uid", call.me.get("uid").text()); addProperty("videoUrl", keyUrl(key))
        })
        mapOf("code" to 0, "msg" to "ok", "worksId" to worksId)
    }

    // workType 1 pictures (picUrl: keys joined by ","), 2 a video (videoUrl, topicType "'1','2'"), 4 text.
    route("api/works/add") { call ->
        val workType = call.str("workType").toDoubleOrNull()?.toInt()?.toString().orEmpty()
        val pics = call.str("picUrl").split(',').filter { it.isNotBlank() }.map { keyUrl(it) }
        val video = call.str("videoUrl").takeIf { it.isNotBlank() }?.let { keyUrl(it) }.orEmpty()
        when {
            workType !in setOf("1", "2", "4") -> return@route fail(400, "作品类型错误")
            workType == "4" && call.str("text").isBlank() -> return@route fail(400, "请输入内容")
            workType == "1" && pics.isEmpty() -> return@route fail(400, "请选择图片")
            workType == "2" && (video.isEmpty() || call.str("topicType").isBlank()) -> return@route fail(400, "请选择视频和话题")
        }
        val id = call.str("worksId").ifBlank { nextWorksId() }
        if (find("works", "id", id) != null) return@route fail(400, "作品已发布")
        table("works").add(JsonObject().apply {
            addProperty("id", id); addProperty("uid", call.me.get("uid").text()); addProperty("workType", workType)
            addProperty("text", call.str("text")); addProperty("cover", pics.firstOrNull() ?: video.takeIf { it.isNotEmpty() }?.plus(".png").orEmpty()); addProperty("videoUrl", video)
            add("picUrl", JsonArray().apply { pics.forEach { add(it) } }); addProperty("topicType", call.str("topicType"))
            addProperty("visitNum", 0); addProperty("createTime", now())
        })
        ok(mapOf("worksId" to id))
    }
}
