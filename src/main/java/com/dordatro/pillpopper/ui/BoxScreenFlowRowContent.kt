package com.dordatro.pillpopper.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

private class BoxScreenFlowRowContent(
    private val colors: Palette,
    private val onClear: () -> Unit,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Weight 1f lets the text take the row width the button leaves, keeping the button at the
        // row's end.
        Text(
            text = "Sample week is in the box — thyroid, vitamins, iron, and calcium. Swap in your own list when you are ready.",
            modifier = Modifier.weight(1f),
            color = colors.fg,
            fontSize = 14.sp,
        )
        // The caller supplies the clearing through onClear.
        SurfaceButton(
            text = "Clear schedule",
            onTap = onClear,
        )
    }
}
