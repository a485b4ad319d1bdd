/*
 * Drives MainActivity under Robolectric against the stub Backend and the ad stub. start stores a
 * token, or none, before the activity is built. Buttons are clicked by their labels. until then
 * waits, because network calls run on real threads and return through main-looper posts. The label
 * Выйти marks the main screen.
 */
package ru.quanelix.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdLoader
import com.yandex.mobile.ads.nativeads.NativeAdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.quanelix.backend.Backend
import java.io.ByteArrayOutputStream
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val backend = Backend(mapOf("anna" to "secret")).also { System.setProperty("fitting.base", it.base) }
    private val context = RuntimeEnvironment.getApplication()

    @After fun stop() { backend.stop(); System.clearProperty("fitting.base") }

    private fun start(token: String? = null): MainActivity {
        Prefs.setToken(context, token)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.views() = window.decorView.all()
    private fun MainActivity.texts() = window.decorView.texts()
    private fun MainActivity.click(label: String) = views().first { it is Button && it.text == label }.performClick()
    private fun MainActivity.onMainScreen() = "Выйти" in texts()

    @Test fun passwordSignInShowsServerMessageThenMainScreenWithAdCard() {
        // The ad is queued before start so that the show call on the main screen finds it.
        NativeAdLoader.queued += NativeAd(mapOf("title" to "Платье"), 4f)
        val a = start()
        // The two fields come in view order, login first and then password.
        val (login, password) = a.views().filterIsInstance<EditText>()
        login.setText("anna"); password.setText("wrong")
        a.click("Войти")
        // The wrong password leaves the form in place and shows the server's detail.
        until { "Неверный логин или пароль" in a.texts() }
        password.setText("secret")
        a.click("Войти")
        until { a.onMainScreen() && a.views().any { it is NativeAdView } }
        assertTrue("Платье" in a.texts())
        assertTrue(Prefs.token(context) != null)
    }

    /** Picks a 6x4 PNG screenshot, as the image picker would hand it back. */
    private fun MainActivity.pick() {
        val uri = Uri.parse("content://shots/1")
        // The stub returns a try's image as its item's own bytes, so the 6-pixel width survives
        // the app's re-encoding to JPEG.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(contentResolver).registerInputStream(uri, png.toByteArray().inputStream())
        click("Выбрать скриншот")
        val pick = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", pick.intent.action to pick.intent.type)
        shadowOf(this).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun pickedScreenshotShowsTheResultImage() {
        val a = start(Api.passwordLogin("anna", "secret"))
        a.pick()
        until { "Готово" in a.texts() }
        val shown = a.views().filterIsInstance<ImageView>().first { it.drawable is BitmapDrawable }
        assertEquals(6, (shown.drawable as BitmapDrawable).bitmap.width)
    }

    @Test fun signOutAndRejectedTokenShowSignIn() {
        val a = start(Api.passwordLogin("anna", "secret"))
        assertTrue(a.onMainScreen())
        a.click("Выйти")
        assertTrue("Войти" in a.texts())
        assertNull(Prefs.token(context))

        // The token stale is unknown to the server but still opens the main screen. The upload
        // then gets a 401 with the detail Требуется вход, and fail removes the token and shows
        // sign-in.
        val b = start("stale")
        assertTrue(b.onMainScreen())
        b.pick()
        until { "Требуется вход" in b.texts() }
        assertNull(Prefs.token(context))
    }

    @Test fun webSignInOpensBrowserAndPollBringsMainScreen() {
        val a = start()
        a.click("Войти через веб-приложение")
        var url: String? = null
        // The browser intent starts only after authStart answers on its worker thread, so it is
        // polled for rather than read at once.
        until { url = shadowOf(a).nextStartedActivity?.dataString; url != null }
        assertTrue(url!!.startsWith(Api.WEBAPP + "?code="))
        // Loading the page confirms the code. Each round of until advances the looper by one
        // second, so the 3 s poll brings the main screen within a few rounds.
        URL(url).readBytes()
        until { a.onMainScreen() }
    }
}
