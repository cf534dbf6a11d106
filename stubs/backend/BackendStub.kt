// Stand-in for the app's REST backend (the real server can't be had): a small working server on
// 127.0.0.1, plain JDK HttpServer + Gson, in-memory state, written from the app's own calls
// (data/api/*Api.kt) and DTOs. It answers in the envelope the app reads (CommonResult, PageData).
// Each area of the API registers its endpoints from its own file (Stub*.kt beside this one).
package cn.evnevel.aitake.stubs.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer

/** A request that the backend refuses: answered as `{code, msg, data: null}`. */
class StubError(val code: Int, message: String) : RuntimeException(message)

class StubUser(val id: Long, val mobile: String) {
    var nickname = "用户" + mobile.takeLast(4)
    var avatar: String? = null
    var vipEndDate: String? = null
}

class StubFile(val id: Long, val name: String, val contentType: String, val bytes: ByteArray)

/** One request, as a handler sees it. */
class StubCall(val exchange: HttpExchange, private val stub: BackendStub, val body: ByteArray) {
    val query: Map<String, String> = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }
        .associate { kv -> kv.substringBefore("=").let(::decode) to decode(kv.substringAfter("=", "")) }

    /** The signed-in user, from the Bearer token; a call without one is refused. */
    val user: StubUser by lazy {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        token?.let { stub.accessTokens[it] }?.let { stub.users[it] } ?: throw StubError(401, "账号未登录")
    }

    fun q(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }
    fun qLong(name: String): Long? = q(name)?.toLongOrNull()
    fun qInt(name: String): Int? = q(name)?.toIntOrNull()
    fun json(): JsonObject = stub.gson.fromJson(String(body), JsonObject::class.java) ?: JsonObject()
    fun <T> json(type: Class<T>): T = stub.gson.fromJson(String(body), type)

    /** The parts of a multipart body: name to (file name or null, bytes). */
    val parts: Map<String, Pair<String?, ByteArray>> by lazy {
        val type = exchange.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()
        val boundary = type?.parameter("boundary") ?: throw StubError(400, "不是 multipart 请求")
        val result = mutableMapOf<String, Pair<String?, ByteArray>>()
        MultipartReader(Buffer().write(body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: continue
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                result[name] = fileName to part.body.readByteArray()
            }
        }
        result
    }

    fun part(name: String): String? = parts[name]?.second?.let { String(it) }?.takeIf { it.isNotEmpty() }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
}

class BackendStub {
    companion object {
        /** The one stand-in of this JVM; it points the app's ApiClient at itself (system property). */
        val shared: BackendStub by lazy {
            BackendStub().also { System.setProperty("aitake.api.baseUrl", it.baseUrl) }
        }
    }

    val gson: Gson = GsonBuilder().serializeNulls().create()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"
    private val routes = mutableMapOf<String, (StubCall) -> Any?>()
    private var nextId = 1L
    private val log = mutableListOf<String>()
    private val requests = mutableListOf<String>()

    // ── state ─────────────────────────────────────────────────────────
    val users = mutableMapOf<Long, StubUser>()
    /** token -> user id */
    val accessTokens = mutableMapOf<String, Long>()
    val refreshTokens = mutableMapOf<String, Long>()
    val files = mutableMapOf<Long, StubFile>()
    val smsCodes = mutableMapOf<String, String>()
    val config = mutableMapOf<String, Any>()

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        authEndpoints()
        mediaEndpoints()
        feedbackEndpoints()
        payEndpoints()
        groupEndpoints()
        shareEndpoints()
    }

    fun stop() = server.stop(0)

    fun newId(): Long = synchronized(this) { nextId++ }

    fun route(method: String, path: String, handler: (StubCall) -> Any?) {
        routes["$method /app-api/$path"] = handler
    }

    fun log(line: String) = synchronized(log) { log += line; println("[backend] $line") }
    fun logLines(): List<String> = synchronized(log) { log.toList() }

    /** How many requests reached this endpoint path (e.g. "rog/user/profile") so far. */
    fun requestCount(path: String): Int = synchronized(requests) { requests.count { it == "/app-api/$path" } }

    /** Keeps uploaded bytes and answers with the URL that serves them back. */
    fun storeFile(name: String, contentType: String, bytes: ByteArray): StubFile =
        StubFile(newId(), name, contentType, bytes).also { synchronized(this) { files[it.id] = it } }

    fun fileUrl(file: StubFile): String = "${baseUrl}files/${file.id}/${file.name}"

    fun userByMobile(mobile: String): StubUser = synchronized(this) {
        users.values.firstOrNull { it.mobile == mobile } ?: StubUser(newId(), mobile).also { users[it.id] = it }
    }

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val path = exchange.requestURI.path
            if (path.startsWith("/files/")) return serveFile(exchange, path)
            val body = exchange.requestBody.readBytes()
            synchronized(requests) { requests += path }
            val handler = routes["${exchange.requestMethod} $path"]
            val envelope = JsonObject()
            try {
                handler ?: throw StubError(404, "接口不存在: $path")
                val data = synchronized(this) { handler(StubCall(exchange, this, body)) }
                envelope.addProperty("code", 0)
                envelope.addProperty("msg", "")
                envelope.add("data", gson.toJsonTree(data))
            } catch (e: StubError) {
                envelope.addProperty("code", e.code)
                envelope.addProperty("msg", e.message)
                envelope.add("data", null)
            } catch (e: RuntimeException) {
                envelope.addProperty("code", 500)
                envelope.addProperty("msg", "服务器错误: ${e.message}")
                envelope.add("data", null)
            }
            val bytes = gson.toJson(envelope as JsonElement).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    private fun serveFile(exchange: HttpExchange, path: String) {
        val file = path.removePrefix("/files/").substringBefore("/").toLongOrNull()?.let { synchronized(this) { files[it] } }
        if (file == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.responseHeaders.add("Content-Type", file.contentType)
        exchange.sendResponseHeaders(200, file.bytes.size.toLong())
        exchange.responseBody.write(file.bytes)
    }
}
