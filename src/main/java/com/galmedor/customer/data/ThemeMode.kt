/*
 * Theme choices shown on the settings theme button, stored through AppPrefs.
 */
package com.galmedor.customer.data

enum class ThemeMode { SYSTEM, LIGHT, DARK }
