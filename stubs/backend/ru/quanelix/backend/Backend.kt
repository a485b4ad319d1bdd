/*
 * Stand-in for the try-on backend at Api.BASE, which cannot be had here: the calls that Api makes,
 * on the JDK's HttpServer at 127.0.0.1 (port 0: any free one), its state in memory, its handlers
 * one at a time. Opening the web app's page /app/?code= confirms that sign-in code, and a try's
 * image is its item's own JPEG.
 */
package ru.quanelix.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class Backend(private val accounts: Map<String, String>, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val tokens = HashMap<String, String>() // token to user
    private val codes = HashMap<String, String?>() // sign-in code to its token once confirmed
    // (user, JPEG); an id is the place in the list plus one
    private val items = ArrayList<Pair<String, ByteArray>>()
    private val tries = ArrayList<Pair<String, ByteArray>>()

    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun newToken(user: String) = UUID.randomUUID().toString().also { tokens[it] = user }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val code = ex.requestURI.query?.substringAfter("code=", "")
        val body = ex.requestBody.readBytes()
        when (path) {
            "/api/auth/password" -> {
                val j = JSONObject(String(body))
                val login = j.optString("login")
                if (accounts[login] != j.optString("password")) return fail(ex, 401, "Неверный логин или пароль")
                return send(ex, JSONObject().put("token", newToken(login)))
            }
            "/api/auth/start" -> return send(ex, JSONObject().put("code", UUID.randomUUID().toString().also { codes[it] = null }))
            "/app/", "/api/auth/poll" -> {
                if (code == null || code !in codes) return fail(ex, 404, "Код входа не найден")
                if (path == "/api/auth/poll") return send(ex, JSONObject().putOpt("token", codes[code]))
                if (codes[code] == null) codes[code] = newToken("web:$code")
                return send(ex, 200, "text/html; charset=utf-8", "<p>Вход подтверждён</p>".toByteArray())
            }
        }
        val user = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] ?: return fail(ex, 401, "Требуется вход")
        when {
            path == "/api/item" -> {
                // ISO-8859-1 keeps every byte as one char, so the image comes back unchanged.
                val boundary = "--" + ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=")
                val file = String(body, Charsets.ISO_8859_1).split(boundary)
                    .firstOrNull { it.substringBefore("\r\n\r\n").contains("name=\"file\"") }
                    ?: return fail(ex, 400, "Нет файла в запросе")
                items += user to file.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
                send(ex, JSONObject().put("id", items.size))
            }
            path == "/api/tryon" -> {
                val item = items.lastOrNull { it.first == user } ?: return fail(ex, 400, "Сначала загрузите вещь")
                tries += user to item.second
                send(ex, JSONObject().put("id", tries.size).put("category", JSONObject(String(body)).optString("category")))
            }
            path.startsWith("/api/result/") -> {
                val id = path.removePrefix("/api/result/").removeSuffix(".jpg").toIntOrNull() ?: 0
                val found = tries.getOrNull(id - 1)?.takeIf { it.first == user }
                if (found == null) send(ex, 404, "text/plain", byteArrayOf()) else send(ex, 200, "image/jpeg", found.second)
            }
            else -> fail(ex, 404, "Не найдено")
        }
    }

    private fun fail(ex: HttpExchange, status: Int, detail: String) = send(ex, JSONObject().put("detail", detail), status)

    private fun send(ex: HttpExchange, json: JSONObject, status: Int = 200) = send(ex, status, "application/json", json.toString().toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
