// STAND-IN for the app's backend: study categories, their courses and each course's lessons.
package standin.backend

fun Backend.studyRoutes() {
    route("api/study/catalog/list") { ok(table("studyCatalogs")) }
    // A course's cid is its category; without a cid every course is listed.
    route("api/study/collection/list") { call ->
        val cid = call.str("cid")
        val rows = table("studyCollections").map { it.asJsonObject }.filter { cid.isEmpty() || it.get("cid").text() == cid }
        ok(page(rows, call.int("pageNum", 1), call.int("pageSize", 10)))
    }
    // The lessons of the course cid.
    route("api/study/list_by_cid") { call ->
        val rows = table("studyVideos").map { it.asJsonObject }.filter { it.get("cid").text() == call.str("cid") }
        ok(page(rows, call.int("pageNum", 1), call.int("pageSize", 15)))
    }
}
