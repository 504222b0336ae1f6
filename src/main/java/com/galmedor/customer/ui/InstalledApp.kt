/*
 * Holds one app's package name, display label and icon drawable.
 */
package com.galmedor.customer.ui

import android.graphics.drawable.Drawable

data class InstalledApp(
    val packageName: String,
    val label: String,
    val icon: Drawable
)
