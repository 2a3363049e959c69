/*
 * Renders the personal interaction-notes section inside a caller's Column. It shows a header row
 * with an "Add note" button, a fixed explanation, and an empty-state line, then one card per
 * custom rule. The button and each card's Remove link only change caller-owned state or call
 * caller callbacks. `ruleOpen` is shared with the caller, which decides what opening means, and
 * `onDeleteRule` receives a rule's id.
 */
package com.dordatro.pillpopper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.pillpopper.data.InteractionRule
import com.dordatro.pillpopper.data.Medication

/**
 * Section body: custom interaction notes.
 */
@Composable
internal fun ColumnScope.MoreScreenSectionBody(
    colors: Palette,
    custom: List<InteractionRule>,
    active: List<Medication>,
    ruleOpen: MutableState<Boolean>,
    onDeleteRule: (Long) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            "Your guidance notes", color = colors.fg, fontSize = 22.sp, fontFamily = displayFont,
            modifier = Modifier.weight(1f),
        )
        // The button is enabled only with two or more active medications, because a note pairs two
        // of them; with one active medication it stays disabled. Clicking it only sets `ruleOpen`
        // to true.
        SurfaceButton("Add note", enabled = active.size >= 2, onClick = { ruleOpen.value = true })
    }
    Text(
        "Built-in notes cover a short list (calcium with iron, vitamin D with omega-3, and a few " +
            "more). Add your own pair. They show when those two share a compartment or sit " +
            "in neighboring ones.",
        color = colors.muted, fontSize = 14.sp,
    )
    // This line appears only when the list is empty, and the loop below then draws nothing.
    if (custom.isEmpty()) {
        Text("No personal notes yet.", color = colors.muted, fontSize = 14.sp)
    }
    for (rule in custom) {
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(colors.bg).padding(12.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            Text("${rule.medAKey} · ${rule.medBKey}", color = colors.fg, fontWeight = FontWeight.SemiBold)
            // Any type other than exactly "conflict" is labelled Synergy, so a rule typed "avoid"
            // would read "Synergy. …".
            Text(
                "${if (rule.type == "conflict") "Conflict" else "Synergy"}. ${rule.summary}",
                color = colors.muted, fontSize = 13.sp,
            )
            // Keying `remember` on `onDeleteRule` and `rule` keeps one click lambda per card
            // across recompositions, rebuilt only when either changes. Tapping it passes that
            // card's `rule.id`.
            Text(
                "Remove", color = colors.warn, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(onClick = remember(onDeleteRule, rule) { { onDeleteRule(rule.id) } }),
            )
        }
    }
}
