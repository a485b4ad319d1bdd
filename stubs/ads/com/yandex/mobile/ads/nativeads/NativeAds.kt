/*
 * Stand-in for the native ads of the Yandex Mobile Ads SDK; no ad network is reached. A loader
 * answers each request later, on the main looper, with the next ad queued in NativeAdLoader.queued,
 * or fails when none is. An ad holds its texts by the binder's slot names, and a rating.
 */
package com.yandex.mobile.ads.nativeads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.yandex.mobile.ads.common.AdBindingResult
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError

interface Rating {
    fun getRating(): Float
    fun setRating(rating: Float)
}

interface NativeAdLoadListener {
    fun onAdLoaded(nativeAd: NativeAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

open class NativeAdView(context: Context) : FrameLayout(context)

class MediaView(context: Context) : FrameLayout(context)

class NativeAdLoader(context: Context) {
    private val handler = Handler(Looper.getMainLooper())

    fun loadAd(request: AdRequest, listener: NativeAdLoadListener) {
        handler.post {
            val ad = queued.poll()
            if (ad != null) listener.onAdLoaded(ad) else listener.onAdFailedToLoad(AdRequestError("No ad for ${request.blockId}"))
        }
    }

    fun cancelLoading() = handler.removeCallbacksAndMessages(null)

    companion object { val queued = java.util.concurrent.ConcurrentLinkedQueue<NativeAd>() }
}

class NativeAd(private val texts: Map<String, String>, private val rating: Float) {
    fun bindNativeAd(binder: NativeAdViewBinder): AdBindingResult {
        if (texts["title"] == null) return AdBindingResult.Failure("No title")
        binder.texts.forEach { (slot, view) -> view.text = texts[slot] ?: "" }
        // Image slots only get a flat background colour in this stub, where the real SDK loads the
        // ad's pictures into them.
        binder.images.forEach { it.setBackgroundColor(0xFFB9B0CC.toInt()) }
        binder.rating?.setRating(rating)
        return AdBindingResult.Success
    }
}

class NativeAdViewBinder private constructor(val texts: Map<String, TextView>, val images: List<View>, val rating: Rating?) {
    class Builder(view: NativeAdView) {
        private val texts = HashMap<String, TextView>()
        private val images = ArrayList<View>()
        private var rating: Rating? = null

        private fun text(slot: String, v: TextView) = apply { texts[slot] = v }
        private fun image(v: View) = apply { images += v }
        fun setMediaView(v: MediaView) = image(v)
        fun setIconView(v: View) = image(v)
        fun setFaviconView(v: View) = image(v)
        fun setFeedbackView(v: View) = image(v)
        fun setSponsoredView(v: TextView) = text("sponsored", v)
        fun setAgeView(v: TextView) = text("age", v)
        fun setDomainView(v: TextView) = text("domain", v)
        fun setTitleView(v: TextView) = text("title", v)
        fun setBodyView(v: TextView) = text("body", v)
        fun setPriceView(v: TextView) = text("price", v)
        fun setReviewCountView(v: TextView) = text("review_count", v)
        fun setWarningView(v: TextView) = text("warning", v)
        fun setCallToActionView(v: TextView) = text("call_to_action", v)
        fun setRatingView(v: Rating) = apply { rating = v }
        fun build() = NativeAdViewBinder(texts, images, rating)
    }
}
