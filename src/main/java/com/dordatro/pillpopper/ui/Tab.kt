/*
 * Lists the top-level destinations, each with a display label and an outlined icon; the
 * declaration order sets each entry's ordinal and the order values() returns.
 */
package com.dordatro.pillpopper.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Medication
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.ui.graphics.vector.ImageVector

/** The five top-level destinations. */
enum class Tab(val label: String, val icon: ImageVector) {
    /**
     * Each label here matches its entry's name.
     */
    Box("Box", Icons.Outlined.GridView),
    Week("Week", Icons.Outlined.CalendarMonth),
    Meds("Meds", Icons.Outlined.Medication),
    Stock("Stock", Icons.Outlined.Inventory2),
    More("More", Icons.Outlined.Menu),
}
