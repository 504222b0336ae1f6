/*
 * Supplies the rounded, translucent card that wraps each home-screen section and stacks its
 * content in a Column.
 */
package com.galmedor.customer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.galmedor.customer.ui.theme.glassBorder
import com.galmedor.customer.ui.theme.glassFill
import com.galmedor.customer.ui.theme.glassHighlight

/** A frosted panel: the palette's glass fill, a border fading from highlight to the accent tint. */
@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // One shape serves both the clip and the border, so the fill and the outline share the 24 dp
    // corners.
    val shape = RoundedCornerShape(24.dp)
    // Modifier order matters here. Clipping before background keeps the fill inside the corners,
    // and padding comes last so only the content is inset by 20 dp inside the border.
    Column(
        modifier = modifier
            .clip(shape)
            .background(glassFill.copy(alpha = 0.85f))
            .border(1.dp, Brush.verticalGradient(listOf(glassHighlight, glassBorder)), shape)
            .padding(20.dp),
        content = content,
    )
}
