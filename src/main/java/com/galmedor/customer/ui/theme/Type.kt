/*
 * Builds the app's type scale: a font family of four weights loaded from font resources, and a
 * Material 3 Typography whose fifteen styles keep Material's default sizes and metrics with only
 * the font family swapped in.
 */
package com.galmedor.customer.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.galmedor.customer.R

val Vazirmatn = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_medium, FontWeight.Medium),
    Font(R.font.vazirmatn_semibold, FontWeight.SemiBold),
    Font(R.font.vazirmatn_bold, FontWeight.Bold),
)

/** Material's type scale, every style set in Vazirmatn. */
val galmeDorTypography: Typography = Typography().run {
    // A local extension, visible only inside this run block: copy keeps each style's size, weight,
    // line height and spacing and replaces only the family.
    fun TextStyle.vazir() = copy(fontFamily = Vazirmatn)
    // Arguments are positional in Typography's constructor order, display through label, so moving
    // one would give a style another's metrics.
    Typography(
        displayLarge.vazir(), displayMedium.vazir(), displaySmall.vazir(),
        headlineLarge.vazir(), headlineMedium.vazir(), headlineSmall.vazir(),
        titleLarge.vazir(), titleMedium.vazir(), titleSmall.vazir(),
        bodyLarge.vazir(), bodyMedium.vazir(), bodySmall.vazir(),
        labelLarge.vazir(), labelMedium.vazir(), labelSmall.vazir(),
    )
}
