package com.galmedor.customer.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Returns the current language tag from AppPrefs; runs inside the blocking language lookup.
 */
internal suspend fun CoroutineScope.getLanguageBlocking(context: Context): String =
    AppPrefs.getLanguage(context)
