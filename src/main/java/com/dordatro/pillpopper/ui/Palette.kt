package com.dordatro.pillpopper.ui

import androidx.compose.ui.graphics.Color

/** App color tokens. */
data class Palette(
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val fg: Color,
    val muted: Color,
    val primary: Color,
    val onPrimary: Color,
    val mint: Color,
    val ink: Color,
    val onInk: Color,
    val border: Color,
    val warn: Color,
)
