/*
 * Shows one Yandex native ad as a rounded card pinned to the bottom of the given FrameLayout, with
 * every view built in code. show() reuses a single NativeAdLoader and requests an ad; the load
 * callback calls attach() only while the wanted flag is still set, so a hide() that comes before
 * the ad arrives drops it. attach() removes any earlier card, builds the layout, binds every slot
 * through NativeAdViewBinder and adds the card to root only if binding succeeds, keeping it in
 * shown so hide() can remove it. destroy() hides the card and cancels pending loading.
 */
package ru.quanelix.app

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.yandex.mobile.ads.common.AdBindingResult
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.YandexAds
import com.yandex.mobile.ads.nativeads.MediaView
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener
import com.yandex.mobile.ads.nativeads.NativeAdLoader
import com.yandex.mobile.ads.nativeads.NativeAdView
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder
import com.yandex.mobile.ads.nativeads.Rating

/** Нативный баннер Яндекс внизу экрана. */
class Ads(private val activity: Activity, private val root: FrameLayout) {
    /**
     * Created by the first show() and reused for later requests until destroy() clears it.
     */
    private var loader: NativeAdLoader? = null
    /**
     * The card currently inside root, or null; hide() removes exactly this view.
     */
    private var shown: NativeAdView? = null
    /**
     * True from show() until hide(); the load callback checks it so an ad that arrives after
     * hide() is discarded.
     */
    private var wanted = false

    /**
     * Runs once per Ads instance, with an empty completion callback, before any show() can send a
     * request.
     */
    init { YandexAds.initialize(activity) {} }

    /**
     * Converts dp to pixels by truncating: with density 2.75, dp(10) is 27.5 and becomes 27.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    fun show() {
        wanted = true
        val l = loader ?: NativeAdLoader(activity).also { loader = it }
        l.loadAd(AdRequest.Builder(BLOCK_ID).build(), object : NativeAdLoadListener {
            override fun onAdLoaded(nativeAd: NativeAd) { if (wanted) attach(nativeAd) }
            // Load errors are ignored, so the screen simply stays without a card.
            override fun onAdFailedToLoad(error: AdRequestError) {}
        })
    }

    fun hide() {
        wanted = false
        shown?.let { root.removeView(it) }
        shown = null
    }

    /**
     * After destroy() the next show() creates a fresh loader.
     */
    fun destroy() { hide(); loader?.cancelLoading(); loader = null }

    /**
     * Builds a single-style label; text beyond maxLines is cut with an ellipsis at the end.
     */
    private fun text(sz: Float, color: Int, bold: Boolean = false, lines: Int = 1) = TextView(activity).apply {
        textSize = sz; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD
        maxLines = lines; ellipsize = TextUtils.TruncateAt.END
    }

    /** Заполняем все слоты нативной плитки и привязываем сами вьюхи объявления. */
    private fun attach(ad: NativeAd) {
        // hide() clears wanted, so it is set back to true; removing the old card first keeps at
        // most one card in root when several loads complete.
        hide(); wanted = true
        val view = NativeAdView(activity)
        val media = MediaView(activity)
        val icon = ImageView(activity)
        val favicon = ImageView(activity)
        val feedback = ImageView(activity)
        val sponsored = text(11f, 0xFF7A7486.toInt())
        val age = text(11f, 0xFF7A7486.toInt())
        val domain = text(11f, 0xFF7A7486.toInt())
        val title = text(15f, 0xFF1D1B22.toInt(), true, 2)
        val body = text(13f, 0xFF3A3645.toInt(), lines = 2)
        val price = text(13f, 0xFF161830.toInt(), true)
        val reviews = text(11f, 0xFF7A7486.toInt())
        val warning = text(10f, 0xFF7A7486.toInt(), lines = 2)
        val rating = Stars(activity); rating.textSize = 12f; rating.setTextColor(0xFFE8BE6E.toInt())
        val cta = text(14f, 0xFFFFFFFF.toInt(), true).apply {
            gravity = Gravity.CENTER; setPadding(dp(14), dp(8), dp(14), dp(8))
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF8B3DFF.toInt(), 0xFFCB11AB.toInt())).apply { cornerRadius = dp(10).toFloat() }
        }

        val top = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        top.addView(favicon, LinearLayout.LayoutParams(dp(14), dp(14)).apply { marginEnd = dp(4) })
        // Width 0 with weight 1 lets the domain take whatever space is left
        // between the sponsored label and the age and feedback views.
        top.addView(sponsored); top.addView(domain, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(6) })
        top.addView(age, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(6) })
        top.addView(feedback, LinearLayout.LayoutParams(dp(20), dp(20)))

        val right = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val titleRow = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        titleRow.addView(icon, LinearLayout.LayoutParams(dp(28), dp(28)).apply { marginEnd = dp(6) })
        titleRow.addView(title, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        right.addView(titleRow)
        right.addView(body)
        val ratingRow = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        ratingRow.addView(rating)
        ratingRow.addView(reviews, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(4) })
        ratingRow.addView(price, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(6) })
        right.addView(ratingRow)
        right.addView(cta, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(6) })

        val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        // The media is a fixed 110 dp square, and the right column fills the rest of the row by
        // weight.
        row.addView(media, LinearLayout.LayoutParams(dp(110), dp(110)).apply { marginEnd = dp(10) })
        row.addView(right, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))

        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(10), dp(8), dp(10), dp(10))
        }
        content.addView(top); content.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) })
        content.addView(warning)
        view.addView(content)
        view.background = GradientDrawable().apply {
            setColor(0xFFFFFFFF.toInt()); cornerRadius = dp(16).toFloat()
            setStroke(dp(1), 0xFFE3DFEB.toInt())
        }
        view.elevation = dp(8).toFloat()

        // Every view created above goes to the binder, which fills it from the ad's own assets.
        val res = ad.bindNativeAd(NativeAdViewBinder.Builder(view)
            .setMediaView(media).setIconView(icon).setFaviconView(favicon).setFeedbackView(feedback)
            .setSponsoredView(sponsored).setAgeView(age).setDomainView(domain)
            .setTitleView(title).setBodyView(body).setPriceView(price)
            .setReviewCountView(reviews).setRatingView(rating).setWarningView(warning)
            .setCallToActionView(cta).build())
        // If binding fails the card is never added, shown stays null and wanted stays true.
        if (res !is AdBindingResult.Success) return

        // The card spans root minus 10 dp on each side, sits at the bottom and
        // is lifted 70 dp off the bottom edge.
        val lp = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM).apply {
            setMargins(dp(10), 0, dp(10), dp(70))
        }
        root.addView(view, lp)
        shown = view
    }

    /** Простой рендер звёзд ★★★★☆. */
    private class Stars(ctx: Context) : TextView(ctx), Rating {
        private var value = 0f
        override fun getRating() = value
        override fun setRating(rating: Float) {
            value = rating
            // The rating is truncated and clamped: 4.7 gives four filled stars and one empty, 7
            // gives five, and a negative value gives none.
            val n = rating.toInt().coerceIn(0, 5)
            text = "★".repeat(n) + "☆".repeat(5 - n)
        }
    }

    /**
     * Ad unit id sent with every request in show().
     */
    companion object { const val BLOCK_ID = "R-M-XXXXXXXX-1" }
}
