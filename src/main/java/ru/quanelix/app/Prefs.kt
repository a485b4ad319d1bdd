/*
 * Keeps the auth token in the private "fitting" SharedPreferences; setToken(null) removes it, and
 * apply() writes in the background.
 */
package ru.quanelix.app

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("fitting", Context.MODE_PRIVATE)
    fun token(ctx: Context): String? = prefs(ctx).getString("token", null)
    fun setToken(ctx: Context, v: String?) = prefs(ctx).edit().putString("token", v).apply()
}
