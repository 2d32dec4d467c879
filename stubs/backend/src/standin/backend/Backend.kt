// STAND-IN for the app's backend (the server behind network.ApiService), which is not part of
// this project. A small working replacement on loopback: the endpoints the app calls and no
// others, with real in-memory state seeded from the data files in stubs/backend/seed/. Every call but login and
// the audit status must carry a `token` header from a login. It also takes the OSS form upload
// and serves what it holds under /media/.
package standin.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.util.UUID

/** One request as a route sees it. */
class Call(
    val path: String,
    val query: Map<String, String>,
    val body: JsonObject,
    val raw: RecordedRequest,
    /** The logged-in user (null on public routes). */
    val user: JsonObject?,
) {
    fun str(key: String): String = (query[key] ?: body.get(key)?.takeIf { !it.isJsonNull }?.asString).orEmpty()
    fun int(key: String, default: Int = 0): Int = str(key).toDoubleOrNull()?.toInt() ?: default
    val me: JsonObject get() = user!!
}

typealias Route = (Call) -> Any?

class Backend(private val seedDir: File = File(System.getProperty("backend.seed", "stubs/backend/seed"))) {
    val gson: Gson = GsonBuilder().serializeNulls().create()
    private val server = MockWebServer()
    private val routes = HashMap<String, Route>()
    private val publicRoutes = HashSet<String>()

    /** The whole state: the seed's tables, changed by the calls. */
    lateinit var db: JsonObject
        private set
    val baseUrl: String get() = server.url("/").toString()

    init {
        userRoutes()
        messageRoutes()
        goldRoutes()
        videoRoutes()
        studyRoutes()
        featuredRoutes()
        mineRoutes()
        teamRoutes()
        publishRoutes()
    }

    fun route(path: String, public: Boolean = false, handler: Route) {
        routes[path] = handler
        if (public) publicRoutes += path
    }

    fun start(port: Int) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port)
        reset()
    }

    /**
     * Back to the seed: the tables of every data file in the seed folder (a table in several files
     * gets all their rows), no sessions.
     */
    @Synchronized
    fun reset() {
        db = JsonObject()
        seedDir.listFiles { f -> f.name.endsWith(".json") }!!.sorted().forEach { file ->
            // Media in the seed is written {media}/name: it is served by this server.
            val data = JsonParser.parseString(file.readText().replace("{media}/", baseUrl + "media/")).asJsonObject
            data.entrySet().forEach { (name, value) ->
                val have = db.get(name)
                if (have is JsonArray && value is JsonArray) have.addAll(value) else db.add(name, value)
            }
        }
        db.add("sessions", JsonObject())
        db.add("usedCodes", JsonArray())
        db.add("files", JsonObject())
    }

    fun table(name: String): JsonArray = db.getAsJsonArray(name) ?: JsonArray().also { db.add(name, it) }

    fun find(table: String, key: String, value: String): JsonObject? =
        table(table).map { it.asJsonObject }.firstOrNull { it.get(key)?.asString == value }

    fun userByUid(uid: String): JsonObject? = find("users", "uid", uid)

    /** The next id of a table: one more than the largest numeric id it holds. */
    fun nextId(table: String): String =
        ((table(table).mapNotNull { it.asJsonObject.get("id")?.asString?.toLongOrNull() }.maxOrNull() ?: 0) + 1).toString()

    fun newToken(uid: String): String = UUID.randomUUID().toString().also { db.getAsJsonObject("sessions").addProperty(it, uid) }

    /** Ends every session, as when the server expires tokens. */
    @Synchronized
    fun expireSessions() = db.add("sessions", JsonObject())

    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath.trimStart('/')
        if (path.startsWith("media/")) return media(path.removePrefix("media/"))
        val route = routes[path] ?: return MockResponse().setResponseCode(404).setBody("no route $path")
        val query = url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() }
        val text = if (request.getHeader("Content-Type")?.startsWith("application/json") == true) request.body.clone().readUtf8() else ""
        val body = text.takeIf { it.isNotBlank() }?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() } ?: JsonObject()
        val uid = request.getHeader("token")?.let { db.getAsJsonObject("sessions").get(it)?.asString }
        val user = uid?.let { userByUid(it) }
        if (path !in publicRoutes && user == null) {
            return json(fail(if (path.startsWith("happiness/")) 910003 else 910002, "登录已失效，请重新登录"))
        }
        return route(Call(path, query, body, request, user)).let { it as? MockResponse ?: json(it) }
    }

    private fun json(reply: Any?): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(reply))

    /** Files under /media/: uploads by their key, otherwise a plain placeholder image. */
    private fun media(key: String): MockResponse {
        val stored = db.getAsJsonObject("files").get(key)?.asString
        if (stored != null) return MockResponse().setBody(okio.Buffer().write(java.util.Base64.getDecoder().decode(stored)))
        return MockResponse().setHeader("Content-Type", "image/png").setBody(okio.Buffer().write(placeholderPng(key)))
    }

    fun storeFile(key: String, bytes: ByteArray) = db.getAsJsonObject("files").addProperty(key, java.util.Base64.getEncoder().encodeToString(bytes))

    /** A media URL on this server. */
    fun mediaUrl(key: String): String = baseUrl + "media/" + key
}

fun ok(data: Any? = null, msg: String = "ok"): Map<String, Any?> = mapOf("code" to 0, "msg" to msg, "data" to data)

fun fail(code: Int, msg: String): Map<String, Any?> = mapOf("code" to code, "msg" to msg, "data" to null)

/** A page of rows, as PageData reads it. */
fun page(rows: List<Any>, pageNum: Int, pageSize: Int): Map<String, Any> {
    val from = if (pageSize < 0) 0 else ((pageNum.coerceAtLeast(1) - 1) * pageSize).coerceAtMost(rows.size)
    val to = if (pageSize < 0) rows.size else (from + pageSize).coerceAtMost(rows.size)
    return mapOf("records" to rows.subList(from, to), "total" to rows.size)
}

fun JsonElement?.text(): String = if (this == null || isJsonNull) "" else asString

/** A 16x16 PNG of one dark colour picked from the name, so that different images look different and white text on them reads. */
fun placeholderPng(name: String): ByteArray {
    val rgb = name.hashCode()
    val row = ByteArray(1 + 16 * 3).also { r -> for (x in 0 until 16) { r[1 + x * 3] = (rgb shr 16 and 0x7F).toByte(); r[2 + x * 3] = (rgb shr 8 and 0x7F).toByte(); r[3 + x * 3] = (rgb and 0x3F or 0x40).toByte() } }
    val raw = java.io.ByteArrayOutputStream().apply { repeat(16) { write(row) } }.toByteArray()
    fun chunk(out: java.io.DataOutputStream, type: String, data: ByteArray) {
        val crc = java.util.zip.CRC32().apply { update(type.toByteArray()); update(data) }
        out.writeInt(data.size); out.write(type.toByteArray()); out.write(data); out.writeInt(crc.value.toInt())
    }
    val bytes = java.io.ByteArrayOutputStream()
    java.io.DataOutputStream(bytes).use { out ->
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk(out, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(16).putInt(16).put(8).put(2).put(0).put(0).put(0).array())
        chunk(out, "IDAT", java.io.ByteArrayOutputStream().also { java.util.zip.DeflaterOutputStream(it).use { d -> d.write(raw) } }.toByteArray())
        chunk(out, "IEND", ByteArray(0))
    }
    return bytes.toByteArray()
}
