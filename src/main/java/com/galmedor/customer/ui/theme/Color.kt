/*
 * Defines a dark and a light instance of the palette and exposes one top-level property per color
 * that reads whichever palette GalmeDorPaletteHolder currently holds. Each getter looks up the
 * holder on every access instead of caching a value, so assigning a different palette to the
 * holder changes what all these properties return from then on.
 */
package com.galmedor.customer.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The holder starts with this palette. Colors are ARGB, so glassBorder's leading 0x55 gives the
 * accent about 33% opacity.
 */
val DarkPalette = GalmeDorPalette(
    bgTop = Color(0xFF041416),
    bgMid = Color(0xFF0A2B2E),
    bgBottom = Color(0xFF0F3A3E),
    accent = Color(0xFF08979D),
    accentSoft = Color(0xFF35E0D0),
    accentDeep = Color(0xFF045D61),
    glassFill = Color(0xFF0E2A2D),
    glassFillStrong = Color(0xFF123236),
    glassBorder = Color(0x5508979D),
    glassHighlight = Color(0x40FFFFFF),
    textPrimary = Color(0xFFF1FBFB),
    textSecondary = Color(0xFF9BC7C9),
    danger = Color(0xFFFF6B6B),
    isDark = true,
)

/**
 * Shares accent and accentDeep with the dark palette. glassBorder's 0x20 alpha is about 13%,
 * fainter than in dark mode.
 */
val LightPalette = GalmeDorPalette(
    bgTop = Color(0xFFF6FCFC),
    bgMid = Color(0xFFE9F7F7),
    bgBottom = Color(0xFFD8F0F0),
    accent = Color(0xFF08979D),
    accentSoft = Color(0xFF0EA5A0),
    accentDeep = Color(0xFF045D61),
    glassFill = Color(0xFFFAFEFE),
    glassFillStrong = Color(0xFFFFFFFF),
    glassBorder = Color(0x2008979D),
    glassHighlight = Color(0x80FFFFFF),
    textPrimary = Color(0xFF0A2224),
    textSecondary = Color(0xFF4C7376),
    danger = Color(0xFFD84B4B),
    isDark = false,
)

/**
 * Reading these inside a composable reads the holder's snapshot state, so a palette swap
 * recomposes those readers. isDark has no top-level getter.
 */
val bgTop: Color get() = GalmeDorPaletteHolder.current.bgTop
val bgMid: Color get() = GalmeDorPaletteHolder.current.bgMid
val bgBottom: Color get() = GalmeDorPaletteHolder.current.bgBottom
val accent: Color get() = GalmeDorPaletteHolder.current.accent
val accentSoft: Color get() = GalmeDorPaletteHolder.current.accentSoft
val accentDeep: Color get() = GalmeDorPaletteHolder.current.accentDeep
val glassFill: Color get() = GalmeDorPaletteHolder.current.glassFill
val glassFillStrong: Color get() = GalmeDorPaletteHolder.current.glassFillStrong
val glassBorder: Color get() = GalmeDorPaletteHolder.current.glassBorder
val glassHighlight: Color get() = GalmeDorPaletteHolder.current.glassHighlight
val textPrimary: Color get() = GalmeDorPaletteHolder.current.textPrimary
val textSecondary: Color get() = GalmeDorPaletteHolder.current.textSecondary
val danger: Color get() = GalmeDorPaletteHolder.current.danger
