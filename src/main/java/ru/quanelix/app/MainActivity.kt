/*
 * The start: the sign-in screen while no token is kept, else the main screen, where a picked
 * screenshot is tried on; views are built in code over a root that also holds the ad card.
 */
package ru.quanelix.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread

/**
 * The main handler carries every result from io and every poll tick, so the single
 * removeCallbacksAndMessages call in onDestroy clears all of them that are still waiting.
 */
class MainActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private lateinit var ads: Ads
    private lateinit var box: LinearLayout
    private lateinit var status: TextView
    private lateinit var image: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        status = TextView(this)
        image = ImageView(this)
        // Ads gets the root and not box. The removeAllViews calls on box in signIn and mainScreen
        // therefore leave alone whatever Ads places there.
        root.addView(box)
        setContentView(root)
        ads = Ads(this, root)
        // Only whether a token is present decides the screen. A token the server no longer accepts
        // still opens the main screen, until a 401 reaches fail.
        if (Prefs.token(this) == null) signIn() else mainScreen()
    }

    override fun onDestroy() {
        // This drops a pending poll and any result not yet delivered. A worker thread still
        // running posts again later, and the isDestroyed check in io discards that post.
        main.removeCallbacksAndMessages(null)
        ads.destroy()
        super.onDestroy()
    }

    /** Runs work off the main thread and hands its result to done, or its error to fail, on it. */
    private fun <T> io(work: () -> T, done: (T) -> Unit) = thread {
        // runCatching catches any Throwable from work, including the !! in onActivityResult, and
        // sends it on to fail.
        val result = runCatching(work)
        main.post { if (!isDestroyed) result.fold(done, ::fail) }
    }

    private fun fail(e: Throwable) {
        // A wrong password on the sign-in form also gives 401, but no token is kept then, so the
        // form stays. After a sign-out, the message is still set, because signIn clears status
        // first and this line writes to it afterwards.
        if (e is Api.ApiError && e.code == 401 && Prefs.token(this) != null) signOut()
        status.text = e.message ?: e.toString()
    }

    private fun button(label: String, click: () -> Unit) =
        box.addView(Button(this).apply { text = label; setOnClickListener { click() } })

    private fun signIn() {
        ads.hide()
        // The same status view is reused on every screen. Removing all views detaches it from box,
        // so adding it again further down does not fail for a view that already has a parent.
        box.removeAllViews()
        status.text = ""
        val login = EditText(this).apply { hint = "Логин" }
        val password = EditText(this).apply {
            hint = "Пароль"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        box.addView(login)
        box.addView(password)
        button("Войти") { io({ Api.passwordLogin(login.text.toString(), password.text.toString()) }, ::signedIn) }
        button("Войти через веб-приложение") {
            io(Api::authStart) {
                val code = it.getString("code")
                // The browser opens with the new code before polling begins, so the user can
                // confirm it while poll waits.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Api.WEBAPP + "?code=" + code)))
                status.text = "Подтвердите вход в браузере"
                poll(code)
            }
        }
        box.addView(status)
    }

    /** Asks every 3 s until the web app has confirmed the code; onDestroy stops it. */
    private fun poll(code: String) {
        // Each tick waits 3000 ms and then calls authPoll on a worker thread. A null answer
        // schedules the next tick, and a token signs in. An error goes to fail and ends polling,
        // since nothing schedules again. For example, a code confirmed at 7 s is picked up by the
        // tick at 9 s.
        main.postDelayed({ io({ Api.authPoll(code) }) { if (it == null) poll(code) else signedIn(it) } }, 3000)
    }

    /**
     * The token is stored before mainScreen so that onActivityResult can read it for the upload.
     */
    private fun signedIn(token: String) { Prefs.setToken(this, token); mainScreen() }

    private fun signOut() { Prefs.setToken(this, null); signIn() }

    private fun mainScreen() {
        box.removeAllViews()
        status.text = ""
        image.setImageDrawable(null)
        button("Выбрать скриншот") { startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK) }
        button("Выйти", ::signOut)
        box.addView(status)
        box.addView(image)
        ads.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        val token = Prefs.token(this)
        // Results for other request codes, a cancelled pick, or a sign-out that happened meanwhile
        // all end here without any call.
        if (requestCode != PICK || resultCode != RESULT_OK || uri == null || token == null) return
        status.text = "Загрузка скриншота…"
        io({
            // Screenshots are mostly PNG, so the image is decoded and sent again as JPEG.
            val bitmap = contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
            val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            Api.uploadItem(token, jpeg)
            // This block runs on a worker thread, so the status change is posted to the main
            // thread between the upload and the try-on.
            main.post { status.text = "Примерка…" }
            // The id returned by tryOn selects the result whose bytes reach done and are decoded
            // into the image.
            Api.result(token, Api.tryOn(token).getInt("id"))
        }) {
            image.setImageBitmap(BitmapFactory.decodeByteArray(it, 0, it.size))
            status.text = "Готово"
        }
    }

    companion object { const val PICK = 1 }
}
