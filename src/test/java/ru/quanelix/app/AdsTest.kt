/*
 * Checks Ads against the ad stub under Robolectric. Queued ads are answered by later main-looper
 * posts, so each test queues ads, calls show, hide or destroy, and then idles the looper before it
 * counts the NativeAdView cards under root.
 */
package ru.quanelix.app

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdLoader
import com.yandex.mobile.ads.nativeads.NativeAdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val root = FrameLayout(activity).also { activity.setContentView(it) }
    private val ads = Ads(activity, root)

    /**
     * The queue belongs to the companion and is shared by all tests, so it is emptied after each
     * one.
     */
    @After fun empty() = NativeAdLoader.queued.clear()

    private fun queue(title: String?) = NativeAdLoader.queued.add(NativeAd(
        listOfNotNull(title?.let { "title" to it }, "price" to "990 ₽", "call_to_action" to "Купить").toMap(), 4.7f))

    private fun cards() = root.all().filterIsInstance<NativeAdView>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun shownAdBecomesOneBoundCardAtTheBottom() {
        queue("Платье")
        ads.show(); idle()
        val card = cards().single()
        assertEquals(Gravity.BOTTOM, (card.layoutParams as FrameLayout.LayoutParams).gravity)
        // The rating of 4.7 is expected as four filled stars out of five.
        assertTrue(card.texts().containsAll(listOf("Платье", "990 ₽", "Купить", "★★★★☆")))
        queue("Куртка")
        ads.show(); idle()
        // A second show replaces the card rather than adding one.
        assertTrue("Куртка" in cards().single().texts())
    }

    @Test fun hideDropsALateAdAndDestroyCancelsLoading() {
        queue("Платье")
        // hide is called before the load is answered, so that ad is taken from the queue but no
        // card is shown.
        ads.show(); ads.hide(); idle()
        assertEquals(0, cards().size)
        queue("Платье")
        ads.show(); idle()
        queue("Куртка")
        ads.show(); ads.destroy(); idle()
        assertEquals(0, cards().size)
        // destroy cancels the load before it is answered, so the ad for Куртка is never taken from
        // the queue.
        assertEquals(1, NativeAdLoader.queued.size)
    }

    @Test fun adWithoutTitleAddsNoCard() {
        queue(null)
        ads.show(); idle()
        assertEquals(0, cards().size)
    }
}
