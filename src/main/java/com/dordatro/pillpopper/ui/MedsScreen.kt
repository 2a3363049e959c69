/*
 * Shows the medication catalog as a searchable, filterable list and opens a dialog editor for one
 * medication at a time. MedsScreen owns the search text, the filter and which medication is open.
 * It hands MedEditor only that medication's stock row and placements. MedEditor keeps its own
 * editable copies of the fields and reports back through callbacks. MedsScreen forwards those
 * callbacks and closes the dialog after a save or a delete.
 */
package com.dordatro.pillpopper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.pillpopper.data.Inventory
import com.dordatro.pillpopper.data.Medication
import com.dordatro.pillpopper.data.ScheduleEntity
import com.dordatro.pillpopper.data.Store
import com.dordatro.pillpopper.domain.DAY_LABELS
import com.dordatro.pillpopper.domain.SLOTS

/**
 * Options for the Form chips in MedEditor; a new medication starts on "Tablet", the first entry.
 */
internal val forms = listOf("Tablet", "Capsule", "Softgel", "Liquid", "Gummy", "Drops", "Other")

/**
 * The catalog plus the editor. A medication's identity, usual store,
 * on-hand stock and placements are all edited on one sheet.
 */
@Composable
fun MedsScreen(
    meds: List<Medication>,
    schedules: List<ScheduleEntity>,
    inventory: List<Inventory>,
    stores: List<Store>,
    onSave: (Medication?, String, String, String, String, String, Boolean, Long?, Double, Double, String) -> Unit,
    onDelete: (Long) -> Unit,
    onPlace: (Long, Int, String, Double) -> Unit,
    onEveryDay: (Long, String, Double) -> Unit,
    onRemove: (Long) -> Unit,
    openId: Long? = null,
    onEditConsumed: () -> Unit = {},
) {
    val c = palette()
    var query by remember { mutableStateOf("") }
    // Takes one of "all", "boxed" or "off"; the when block in the list filter treats any other
    // value the same as "all".
    var filter by remember { mutableStateOf("all") }
    // The dialog is shown while this is non-null or creating is true; a null editing with creating
    // set means a new medication.
    var editing by remember { mutableStateOf<Medication?>(null) }
    var creating by remember { mutableStateOf(false) }

    // An incoming medication id opens its sheet once that medication is in the list.
    LaunchedEffect(openId, meds) {
        val id = openId
        if (id != null) {
            // If the medication is not in the list yet, this returns without consuming the id; the
            // effect is keyed on meds, so it runs again when the list changes.
            val med = meds.firstOrNull { it.id == id } ?: return@LaunchedEffect
            editing = med
            creating = false
            // Tells the caller the id has been handled, so the same sheet is not reopened on a
            // later run of the effect.
            onEditConsumed()
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ScreenTitle(
                "Catalog",
                "Starter library plus anything you add. Turning one off keeps the record.",
            )
            PrimaryButton("Add medication") { creating = true }
        }

        Field("Search", query, { query = it }, "Name, brand, dose")

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ChoiceChip("All", filter == "all") { filter = "all" }
            ChoiceChip("In the box", filter == "boxed") { filter = "boxed" }
            ChoiceChip("Inactive", filter == "off") { filter = "off" }
        }

        // The query is trimmed and lowercased and matched against name, brand and dosage joined
        // with spaces. For example, " Vit " becomes "vit" and matches a medication named "Vitamin
        // D".
        val filtered = meds.filter { m ->
            val matches = query.isBlank() ||
                "${m.name} ${m.brand} ${m.dosage}".lowercase()
                    .contains(query.trim().lowercase())
            if (!matches) return@filter false

            // "In the box" means the medication has at least one schedule row and is also active.
            val scheduled = schedules.any { it.medicationId == m.id }
            when (filter) {
                "boxed" -> scheduled && m.isActive
                "off" -> !m.isActive
                else -> true
            }
        }.sortedBy { it.name }

        if (filtered.isEmpty()) Text("Nothing matches.", color = c.muted)

        filtered.forEach { m ->
            val stock = inventory.firstOrNull { it.medicationId == m.id }
            // Counts every schedule row for this medication, across all days and slots.
            val placements = schedules.count { it.medicationId == m.id }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .border(1.dp, c.border, RoundedCornerShape(16.dp))
                    .background(c.surface)
                    .clickable { editing = m }
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Capsule()
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        m.name + if (!m.isActive) "  Inactive" else "",
                        color = c.fg, fontWeight = FontWeight.SemiBold,
                    )
                    // Blank parts are dropped before joining. Brand "", dosage "50 mcg" and form
                    // "Tablet" give "50 mcg · Tablet", and all three blank give "No dose written".
                    val sub = listOf(m.brand, m.dosage, m.form)
                        .filter { it.isNotBlank() }.joinToString(" · ")
                        .ifBlank { "No dose written" }
                    Text(sub, color = c.muted, fontSize = 13.sp)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        "${trim(stock?.currentQty ?: 0.0)} ${stock?.unitLabel ?: "units"}",
                        color = c.muted, fontSize = 13.sp,
                    )
                    Text(
                        if (placements == 0) "Not scheduled" else "$placements placements",
                        color = c.muted, fontSize = 13.sp,
                    )
                }
            }
        }
    }

    if (creating || editing != null) {
        val current = editing
        // Only an existing medication can have a stock row, so a new one passes null and MedEditor
        // falls back to its defaults.
        val stock = if (current == null) null else inventory.firstOrNull { it.medicationId == current.id }
        // Placements belong to the medication being edited; a new one has none.
        val mine = if (current == null) emptyList()
            else schedules.filter { it.medicationId == current.id }
        MedEditor(
            existing = current,
            inventory = stock,
            stores = stores,
            schedules = mine,
            onDismiss = { creating = false; editing = null },
            onSave = { name, brand, dosage, form, notes, active, storeId, qty, thresh, unit ->
                onSave(editing, name, brand, dosage, form, notes, active, storeId, qty, thresh, unit)
                creating = false; editing = null
            },
            onDelete = { editing?.let { onDelete(it.id) }; editing = null },
            onPlace = onPlace, onEveryDay = onEveryDay, onRemove = onRemove,
        )
    }
}

/**
 * Edits one medication's fields, stock settings and placements inside an AppDialog. Most field
 * states are keyed on existing?.id, so opening a different medication re-seeds them from the new
 * record and stock row. The day, slot and confirm states are not keyed, so they keep their values
 * across medications while the dialog stays composed. Numbers are typed as text and parsed only
 * when Save, Add here or Every day is pressed. Unparseable input falls back to 0.0 for stock and
 * to 1.0 for placement units.
 */
@Composable
private fun MedEditor(
    existing: Medication?,
    inventory: Inventory?,
    stores: List<Store>,
    schedules: List<ScheduleEntity>,
    onDismiss: () -> Unit,
    onSave: (String, String, String, String, String, Boolean, Long?, Double, Double, String) -> Unit,
    onDelete: () -> Unit,
    onPlace: (Long, Int, String, Double) -> Unit,
    onEveryDay: (Long, String, Double) -> Unit,
    onRemove: (Long) -> Unit,
) {
    val c = palette()
    var name by remember(existing?.id) { mutableStateOf(existing?.name.orEmpty()) }
    var brand by remember(existing?.id) { mutableStateOf(existing?.brand.orEmpty()) }
    var dosage by remember(existing?.id) { mutableStateOf(existing?.dosage.orEmpty()) }
    var form by remember(existing?.id) { mutableStateOf(existing?.form ?: "Tablet") }
    var notes by remember(existing?.id) { mutableStateOf(existing?.notes.orEmpty()) }
    var active by remember(existing?.id) { mutableStateOf(existing?.isActive ?: true) }
    var storeId by remember(existing?.id) { mutableStateOf(existing?.storeId) }
    // Seeded with Double.toString, so a stock of 30 shows as "30.0" in the field.
    var qty by remember(existing?.id) { mutableStateOf((inventory?.currentQty ?: 0.0).toString()) }
    // A new medication starts with a reorder threshold of 10.0.
    var thresh by remember(existing?.id) { mutableStateOf((inventory?.reorderThresh ?: 10.0).toString()) }
    var unit by remember(existing?.id) { mutableStateOf(inventory?.unitLabel ?: "units") }
    var day by remember { mutableIntStateOf(0) }
    var slot by remember { mutableStateOf("morning") }
    var units by remember(existing?.id) { mutableStateOf("1") }
    var confirm by remember { mutableStateOf(false) }

    AppDialog(if (existing == null) "New medication" else "Edit medication", onDismiss) {
        Text("Stored only on this device.", color = c.muted, fontSize = 14.sp)
        Field("Name", name, { name = it })
        Field("Brand", brand, { brand = it })
        Field("Dosage", dosage, { dosage = it }, "50 mcg")

        Text("Form", color = c.fg, fontWeight = FontWeight.Medium)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            forms.forEach { option ->
                ChoiceChip(option, form == option) { form = option }
            }
        }

        Field("Notes", notes, { notes = it }, singleLine = false)

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Switch(
                checked = active, onCheckedChange = { active = it },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = c.onPrimary, checkedTrackColor = c.primary,
                ),
            )
            Text("Active in the box", color = c.fg)
        }

        Text("Usual store", color = c.fg, fontWeight = FontWeight.Medium)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Selecting "None" stores a null store id; the other chips store the chosen store's
            // id.
            ChoiceChip("None", storeId == null) { storeId = null }
            stores.forEach { store ->
                ChoiceChip(store.name, storeId == store.id) { storeId = store.id }
            }
        }

        Field("On hand", qty, { qty = it })
        Field("Reorder at", thresh, { thresh = it })
        Field("Unit", unit, { unit = it })

        // Save is disabled while the name is blank. Quantity text like "abc" is sent as 0.0, and a
        // threshold that does not parse is also sent as 0.0 rather than the 10.0 default.
        PrimaryButton("Save", enabled = name.isNotBlank()) {
            onSave(name, brand, dosage, form, notes, active, storeId,
                qty.toDoubleOrNull() ?: 0.0, thresh.toDoubleOrNull() ?: 0.0, unit)
        }

        // Placement and delete controls need a saved medication id, so they appear only when
        // editing an existing one.
        if (existing != null) {
            Text("Placements", color = c.fg, fontSize = 22.sp, fontFamily = displayFont)
            if (schedules.isEmpty()) Text("Not in the box yet.", color = c.muted)
            // Sorted by day index first and then by the slot id string.
            schedules.sortedWith(compareBy({ it.dayOfWeek }, { it.timeSlot })).forEach { s ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "${DAY_LABELS[s.dayOfWeek]} · " +
                            "${SLOTS.firstOrNull { it.id == s.timeSlot }?.label} · " +
                            trim(s.units),
                        modifier = Modifier.weight(1f).clickable {
                            // Tapping a placement copies its day, slot and units into the pickers
                            // below, so Add here starts from those values.
                            day = s.dayOfWeek; slot = s.timeSlot; units = trim(s.units)
                        },
                        color = c.fg,
                    )
                    Text(
                        "Remove", modifier = Modifier.clickable { onRemove(s.id) },
                        color = c.warn, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The chip's position in DAY_LABELS becomes the day value passed to onPlace.
                DAY_LABELS.forEachIndexed { i, label -> ChoiceChip(label, day == i) { day = i } }
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SLOTS.forEach { s -> ChoiceChip(s.label, slot == s.id) { slot = s.id } }
            }
            Field("Units", units, { units = it }, "1")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                PrimaryButton("Add here") {
                    // Units text that does not parse is sent as 1.0, which is also the field's
                    // starting value.
                    onPlace(existing.id, day, slot, units.toDoubleOrNull() ?: 1.0)
                }
                SurfaceButton("Every day") {
                    // Sends the slot and units with no day, so the callback decides which days to
                    // fill.
                    onEveryDay(existing.id, slot, units.toDoubleOrNull() ?: 1.0)
                }
            }

            // Deleting takes two taps: the first sets confirm, and only "Yes, delete" calls
            // onDelete.
            if (!confirm) {
                Text("Delete from this device", modifier = Modifier.clickable { confirm = true },
                    color = c.warn, fontWeight = FontWeight.SemiBold)
            } else {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    PrimaryButton("Yes, delete") { onDelete() }
                    Text("Cancel", modifier = Modifier.clickable { confirm = false },
                        color = c.fg, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Whole numbers print without a decimal part, so 2.0 becomes "2", while 0.5 stays "0.5".
 */
private fun trim(v: Double): String =
    if (v % 1.0 == 0.0) v.toInt().toString() else v.toString()
