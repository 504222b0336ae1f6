/*
 * Groups the thirteen colors of one theme plus an isDark flag; Color.kt builds a dark and a light
 * instance, and the holder switches between them.
 */
package com.galmedor.customer.ui.theme

import androidx.compose.ui.graphics.Color

data class GalmeDorPalette(
    val bgTop: Color,
    val bgMid: Color,
    val bgBottom: Color,
    val accent: Color,
    val accentSoft: Color,
    val accentDeep: Color,
    val glassFill: Color,
    val glassFillStrong: Color,
    val glassBorder: Color,
    val glassHighlight: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val danger: Color,
    val isDark: Boolean,
)
