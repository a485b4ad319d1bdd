/*
 * Blocking HTTP client for the backend, built on HttpURLConnection and org.json. Every call goes
 * through open(), which sets the method, timeouts and an optional bearer token, and then through
 * read(), which returns the body on 2xx and otherwise throws ApiError with the server's detail
 * text or a generic message plus the status code. The login calls return the token that the other
 * calls need. The calls block, so they must run off Android's main thread.
 */
package ru.quanelix.app

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

object Api {
    const val BASE = "https://fitting.example"
    val WEBAPP get() = "${base()}/app/"

    /** The system property fitting.base points every call elsewhere, such as at a local stand-in. */
    fun base(): String = System.getProperty("fitting.base") ?: BASE

    class ApiError(message: String, val code: Int) : Exception(message)

    private fun open(path: String, method: String, token: String?): HttpURLConnection =
        (URL(base() + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connecting gives up after 15 s, while a read may wait up to 180 s.
            connectTimeout = 15000
            readTimeout = 180000
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }

    private fun read(c: HttpURLConnection): ByteArray {
        val code = c.responseCode
        // Error responses come from errorStream, which may be null; that case is read as an empty
        // body.
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        val body = stream?.use { it.readBytes() } ?: byteArrayOf()
        if (code !in 200..299) {
            // An empty or non-JSON body throws inside the try and yields null, so a 502 HTML page
            // becomes ApiError("Ошибка сервера (502)", 502).
            val detail = try { JSONObject(String(body)).optString("detail") } catch (e: Throwable) { null }
            throw ApiError(detail.takeUnless { it.isNullOrBlank() } ?: "Ошибка сервера ($code)", code)
        }
        return body
    }

    private fun json(path: String, method: String = "GET", token: String? = null, body: JSONObject? = null): JSONObject {
        val c = open(path, method, token)
        // Only requests with a body switch to output mode and send JSON; GET calls skip this.
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject(String(read(c)))
    }

    /** Начало входа (POST). */
    fun authStart(): JSONObject = json("/api/auth/start", "POST")

    /** Вход логином/паролем — возвращает токен. */
    fun passwordLogin(login: String, password: String): String =
        json("/api/auth/password", "POST", body = JSONObject().put("login", login).put("password", password))
            .getString("token")

    /** Опрос статуса входа: токен, если он есть в ответе, иначе null. */
    fun authPoll(code: String): String? {
        val j = json("/api/auth/poll?code=$code")
        // With no token in the reply it returns null, so the caller can poll again.
        return if (j.has("token")) j.getString("token") else null
    }

    /** Загрузка скрина (multipart). */
    fun uploadItem(token: String, jpeg: ByteArray): JSONObject {
        // The random UUID keeps the boundary string from turning up inside the image bytes.
        val boundary = "----fitting" + UUID.randomUUID()
        val c = open("/api/item", "POST", token).apply {
            doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        // The whole single-part body, one field named file, is built in memory and then written in
        // one go.
        val body = java.io.ByteArrayOutputStream()
        body.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"screen.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray())
        body.write(jpeg)
        body.write("\r\n--$boundary--\r\n".toByteArray())
        c.outputStream.use { it.write(body.toByteArray()) }
        return JSONObject(String(read(c)))
    }

    fun tryOn(token: String, category: String = "auto"): JSONObject =
        json("/api/tryon", "POST", token, JSONObject().put("category", category))

    /**
     * Returns the raw image bytes rather than JSON.
     */
    fun result(token: String, tryId: Int): ByteArray =
        read(open("/api/result/$tryId.jpg", "GET", token))
}
