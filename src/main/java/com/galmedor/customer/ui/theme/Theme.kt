/*
 * Resolves light or dark mode from the saved preference and the system setting, then uses that one
 * choice for the shared palette, the Material3 color scheme and the backdrop alpha values. The
 * content composes inside MaterialTheme and inside a full-size Box painted with layered gradients.
 */
package com.galmedor.customer.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.galmedor.customer.data.AppPrefs
import com.galmedor.customer.data.ThemeMode

/**
 * Theme root. Reads the saved theme mode, picks a palette (light / dark),
 * publishes it through GalmeDorPaletteHolder, and paints the gradient
 * backdrop behind the content.
 *
 * Material3 still gets a matching ColorScheme so default Material
 * components adapt to dark/light without per-call overrides.
 */
@Composable
fun GalmeDorTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Until the stored preference first emits, the mode is SYSTEM, so the first frame follows the
    // system setting; once it emits, recomposition switches to the saved mode.
    val themeMode by AppPrefs.themeModeFlow(context).collectAsState(initial = ThemeMode.SYSTEM)
    val systemDark = isSystemInDarkTheme()
    // The when covers every ThemeMode case, so useDark is always decided; only SYSTEM reads
    // systemDark.
    val useDark = when (themeMode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.SYSTEM -> systemDark
    }
    // The holder is reassigned on each recomposition before the palette is read back, so the local
    // palette and any holder reads in this composition match useDark.
    GalmeDorPaletteHolder.current = if (useDark) DarkPalette else LightPalette
    val palette = GalmeDorPaletteHolder.current

    // Both branches map the same palette fields. Only the base scheme differs, which fills the
    // Material roles not listed here.
    val materialScheme = if (useDark) {
        darkColorScheme(
            primary             = palette.accent,
            secondary           = palette.accentSoft,
            background          = palette.bgTop,
            onBackground        = palette.textPrimary,
            surface             = palette.glassFill,
            onSurface           = palette.textPrimary,
            error               = palette.danger,
        )
    } else {
        lightColorScheme(
            primary             = palette.accent,
            secondary           = palette.accentSoft,
            background          = palette.bgTop,
            onBackground        = palette.textPrimary,
            surface             = palette.glassFill,
            onSurface           = palette.textPrimary,
            error               = palette.danger,
        )
    }

    MaterialTheme(
        colorScheme = materialScheme,
        typography = galmeDorTypography,
    ) {
        // Chained background modifiers draw in order. The linear gradient is the base, and each
        // radial glow paints over it. The offsets and radii are in pixels: one glow fades out from
        // the top-left corner, the other from (1080, 2200).
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        colors = listOf(palette.bgTop, palette.bgMid, palette.bgBottom),
                        start = Offset(0f, 0f),
                        end = Offset(900f, 2000f),
                    ),
                )
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            palette.accentSoft.copy(alpha = if (useDark) 0.16f else 0.10f),
                            Color.Transparent,
                        ),
                        center = Offset(0f, 0f),
                        radius = 1400f,
                    ),
                )
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            palette.accentDeep.copy(alpha = if (useDark) 0.30f else 0.12f),
                            Color.Transparent,
                        ),
                        center = Offset(1080f, 2200f),
                        radius = 1300f,
                    ),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Content draws above all three gradient layers and is aligned to the top-start
            // corner.
            content()
        }
    }
}
