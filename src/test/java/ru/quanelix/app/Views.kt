package ru.quanelix.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The view and all views below it. */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

fun View.texts() = all().filterIsInstance<TextView>().map { it.text.toString() }

/** Runs the main looper, a second of its time at a go, until the background calls have brought about cond. */
fun until(cond: () -> Boolean) {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        if (cond()) return
        Thread.sleep(50)
    }
    fail("never came about")
}
