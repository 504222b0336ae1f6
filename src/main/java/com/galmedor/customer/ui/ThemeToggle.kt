/*
 * Advances the saved theme mode one step and stores the result.
 */
package com.galmedor.customer.ui

import android.content.Context
import com.galmedor.customer.data.AppPrefs
import com.galmedor.customer.data.ThemeMode

suspend fun toggleThemeMode(context: Context) {
    val mode = AppPrefs.getThemeMode(context)
    // Cycle: SYSTEM to LIGHT to DARK, then back to SYSTEM.
    val next = when (mode) {
        ThemeMode.SYSTEM -> ThemeMode.LIGHT
        ThemeMode.LIGHT  -> ThemeMode.DARK
        ThemeMode.DARK   -> ThemeMode.SYSTEM
    }
    AppPrefs.setThemeMode(context, next)
}
