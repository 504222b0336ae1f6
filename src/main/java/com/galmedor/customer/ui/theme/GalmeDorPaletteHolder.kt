package com.galmedor.customer.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Mutable theme-aware color holder. The top-level color getters delegate here.
 */
object GalmeDorPaletteHolder {
    /**
     * Starts dark; assigning a new palette recomposes composables reading the top-level getters.
     */
    var current: GalmeDorPalette by mutableStateOf(DarkPalette)
}
