/*
 * Flips the saved language between fa and en, recreating an Activity context afterwards.
 */
package com.galmedor.customer.ui

import android.app.Activity
import android.content.Context
import com.galmedor.customer.data.AppPrefs

suspend fun toggleLanguage(context: Context) {
    val current = AppPrefs.getLanguage(context)
    // Any value besides fa becomes fa.
    val next = if (current == "fa") "en" else "fa"
    AppPrefs.setLanguage(context, next)

    if (context is Activity) {
        context.recreate()
    }
}
