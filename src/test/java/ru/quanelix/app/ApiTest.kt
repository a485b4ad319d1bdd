/*
 * Runs Api against a stub Backend on a free port. The port's address is passed through the
 * fitting.base system property, which is cleared after each test.
 */
package ru.quanelix.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import ru.quanelix.backend.Backend
import java.net.URL

class ApiTest {
    private val backend = Backend(mapOf("anna" to "secret")).also { System.setProperty("fitting.base", it.base) }

    @After fun stop() { backend.stop(); System.clearProperty("fitting.base") }

    @Test fun webSignInGivesTokenOnceThePageIsOpened() {
        val code = Api.authStart().getString("code")
        assertNull(Api.authPoll(code))
        // Opening the page is what confirms the code, so the next poll returns a token.
        URL(Api.WEBAPP + "?code=" + code).readBytes()
        Api.uploadItem(Api.authPoll(code)!!, byteArrayOf(1)) // the token opens the calls that need one
    }

    @Test fun errorsCarryTheServerDetailOrTheStatus() {
        val e = assertThrows(Api.ApiError::class.java) { Api.passwordLogin("anna", "wrong") }
        assertEquals("Неверный логин или пароль" to 401, e.message to e.code)
        val missing = assertThrows(Api.ApiError::class.java) { Api.result(Api.passwordLogin("anna", "secret"), 99) }
        // A 404 with an empty body has no detail, so the message is built from the status.
        assertEquals("Ошибка сервера (404)" to 404, missing.message to missing.code)
    }
}
