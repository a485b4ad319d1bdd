/*
 * Stand-in for the common part of the Yandex Mobile Ads SDK, which no registry here serves with
 * the API that Ads.kt calls and whose ad network cannot be reached: only the members Ads.kt uses.
 */
package com.yandex.mobile.ads.common

import android.content.Context

object YandexAds {
    /** Nothing to set up here, so the callback runs at once. */
    fun initialize(context: Context, callback: () -> Unit) = callback()
}

class AdRequest private constructor(val blockId: String) {
    class Builder(private val blockId: String) {
        fun build() = AdRequest(blockId)
    }
}

class AdRequestError(val description: String)

sealed class AdBindingResult {
    object Success : AdBindingResult()
    class Failure(val reason: String) : AdBindingResult()
}
