/*
 * Builds the app's root screen: it subscribes to the view model's state flows, works out dark mode
 * and layout width, and routes the content area to the report or one of the tabs. On wide screens
 * a side rail picks the destination; on narrow ones a bottom bar does, and both set the same local
 * tab and showReport state. Cross-screen hand-offs such as the selected day, focused slot and
 * medication to edit live in remembered local state and are changed only through callbacks given
 * to the screens. Three dialogs are drawn after the main layout: the blocking acknowledgment, the
 * medical disclaimer and the person picker.
 */
package com.dordatro.pillpopper.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dordatro.pillpopper.PillViewModel
import com.dordatro.pillpopper.domain.DAY_NAMES
import com.dordatro.pillpopper.domain.DISCLAIMER
import java.time.LocalDate

// ---- Navigation shell: wide device = side rail; phone = bottom tab bar ----
@Composable
fun PillRoot(vm: PillViewModel = viewModel()) {
    // Each collectAsState subscribes to one view-model flow, and an emission from any of them
    // recomposes this whole function.
    val theme by vm.themeMode.collectAsState(); val accepted by vm.accepted.collectAsState()
    val sample by vm.sampleLoaded.collectAsState(); val slotTimes by vm.slotTimes.collectAsState()
    val meds by vm.medications.collectAsState(); val sched by vm.schedules.collectAsState()
    val inv by vm.inventory.collectAsState(); val stores by vm.stores.collectAsState()
    val refills by vm.refills.collectAsState(); val rules by vm.rules.collectAsState()
    val doses by vm.doses.collectAsState(); val reminders by vm.reminders.collectAsState()
    val lastBackup by vm.lastExportAt.collectAsState()
    val people by vm.people.collectAsState(); val personId by vm.activePersonId.collectAsState()
    // Null when no profile matches the active id or the list is empty; the top bar then shows "Me"
    // and the report receives null.
    val currentPerson = people.firstOrNull { it.id == personId }
    val darkSystem = isSystemInDarkTheme()
    // Only "dark", or "system" while the device is dark, gives a dark theme; any other stored
    // value such as "light" gives light. Example: theme "system" with a dark system setting gives
    // dark = true.
    val dark = theme == "dark" || (theme == "system" && darkSystem)
    // The 840dp threshold picks the layout: a 411dp phone gets the bottom bar, and a 900dp tablet
    // gets the rail with no bottom bar and no logo in the top bar.
    val wide = LocalConfiguration.current.screenWidthDp >= 840
    // These are plain remember values, so they last only as long as this composition and are not
    // saved.
    var tab by remember { mutableStateOf(Tab.Box) }
    var showReport by remember { mutableStateOf(false) }
    // Set once on first composition and changed only by the Box or Week screens, so it does not
    // move forward at midnight by itself.
    var selectedDay by remember { mutableStateOf(LocalDate.now()) }
    var focusSlot by remember { mutableStateOf<String?>(null) }
    var showLegal by remember { mutableStateOf(false) }
    // Keyed on accepted, so the checkbox starts unchecked again whenever accepted changes.
    var ackChecked by remember(accepted) { mutableStateOf(false) }
    // Set by the Box screen's edit action and passed to the Meds screen, which clears it through
    // its callback.
    var editId by remember { mutableStateOf<Long?>(null) }
    var showPerson by remember { mutableStateOf(false) }

    // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so % 7 maps Sunday to index 0. For
    // example, Wednesday (3) reads DAY_NAMES[3].
    val today = LocalDate.now(); val todayName = DAY_NAMES[today.dayOfWeek.value % 7]

    // Status / navigation bar icon contrast matches the active theme.
    val view = LocalView.current
    // In a layout preview there is no activity window, so the bar styling is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful recomposition, so the bar styling is applied
        // again whenever dark changes.
        SideEffect {
            val w = (view.context as Activity).window
            val ctl = WindowCompat.getInsetsController(w, view)
            // A light appearance means dark bar icons, which is why it is the inverse of dark.
            ctl.isAppearanceLightStatusBars = !dark
            ctl.isAppearanceLightNavigationBars = !dark
        }
    }

    PillTheme(dark) {
        // palette() is read inside PillTheme so the colours match the theme chosen by dark.
        val c = palette()
        Row(Modifier.fillMaxSize().background(c.bg)) {
            // Choosing a tab also clears showReport; otherwise the report would keep covering the
            // chosen tab.
            if (wide) Rail(tab, showReport, { showReport = false; tab = it }, { showReport = true })
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // top bar
                Column(Modifier.fillMaxWidth().background(c.bg).statusBarsPadding()) {
                    Row(Modifier.fillMaxWidth().padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        if (!wide) RxMark(40.dp)
                        Column(Modifier.weight(1f)) {
                            Text("Pill Popper", color = c.fg, fontSize = 22.sp, fontFamily = displayFont, lineHeight = 24.sp)
                            // Tapping the profile line opens the person picker, and a muted
                            // profile gets the " · quiet" suffix.
                            Text((currentPerson?.name ?: "Me") + if (currentPerson?.notificationsMuted == true) " · quiet" else "",
                                color = c.primary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                                modifier = Modifier.clickable { showPerson = true })
                            Text("$todayName · private pill box", color = c.muted, fontSize = 13.sp, maxLines = 1)
                        }
                        val icon = if (dark) Icons.Outlined.LightMode else Icons.Outlined.DarkMode
                        val desc = if (dark) "Switch to light" else "Switch to dark"
                        // Writes an explicit mode from the current effective theme, so the first
                        // tap while on "system" leaves system mode.
                        IconSquare(icon, desc) { vm.setTheme(if (dark) "light" else "dark") }
                    }
                    Box(Modifier.fillMaxWidth().height(1.dp).background(c.border))
                }
                // content
                Column(Modifier.weight(1f).imePadding().verticalScroll(rememberScrollState()).padding(16.dp).padding(bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(0.dp)) {
                    // The report takes precedence over the tab, and tab is left unchanged, so
                    // closing the report returns to the tab that was open before.
                    if (showReport) ReportScreen(currentPerson, meds, sched, inv, refills, stores, rules) else when (tab) {
                        // onEdit sets editId before switching to Meds, so the Meds screen receives
                        // the id on the same recomposition.
                        Tab.Box -> BoxScreen(selectedDay, { selectedDay = it }, focusSlot, meds, sched, inv, doses, rules, slotTimes, sample,
                            onLoadSample = vm::loadSample, onClear = vm::clearOrganizer,
                            onMark = vm::mark, onUndo = vm::undo, onPlace = { id, dow, slot -> vm.placeToday(id, dow, slot) },
                            onEdit = { editId = it; showReport = false; tab = Tab.Meds }, onDisclaimer = { showLegal = true })
                        // Picking a day and slot in the week view focuses that slot in the Box tab
                        // and closes any open report.
                        Tab.Week -> WeekScreen(selectedDay, meds, sched, doses) { d, slot -> selectedDay = d; focusSlot = slot; showReport = false; tab = Tab.Box }
                        Tab.Meds -> MedsScreen(meds, sched, inv, stores, vm::saveMedication, vm::deleteMedication, vm::placeToday, vm::placeEveryDay, vm::removePlacement, editId, { editId = null })
                        Tab.Stock -> StockScreen(meds, sched, inv, refills, stores, vm::refill)
                        // The arguments are positional, so their order must match the More
                        // screen's parameter list exactly. On narrow screens, the report callback
                        // here is the only way to open the report.
                        Tab.More -> MoreScreen(theme, vm::setTheme, people, personId, vm::selectPerson, vm::savePerson, vm::deletePerson, slotTimes, vm::setSlotTime, stores, meds, rules, vm::saveStore, vm::deleteStore, vm::saveRule, vm::deleteRule, vm::loadSample, vm::clearOrganizer, reminders, vm::setReminders, { showReport = true }, vm::setPersonMuted, { vm.exportJson(it) }, { payload, done -> vm.restoreJson(payload, done) }, { vm.exportMedsCsv(it) }, { csv, replace, done -> vm.importMedsCsv(csv, replace, done) }, lastBackup, vm::resetDevice, vm::noteBackup)
                    }
                }
                // The bottom bar appears only on narrow screens; wide screens use the rail
                // instead.
                if (!wide) {
                    Column(Modifier.fillMaxWidth().background(c.surface).navigationBarsPadding()) {
                        Box(Modifier.fillMaxWidth().height(1.dp).background(c.border))
                        Row(Modifier.fillMaxWidth()) {
                            // While the report is shown, no tab is highlighted.
                            Tab.entries.forEach { t ->
                                val sel = !showReport && tab == t
                                Column(Modifier.weight(1f).height(64.dp).clickable { showReport = false; tab = t },
                                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                                    // The label doubles as the icon's content description and is
                                    // also shown as text below it.
                                    Icon(t.icon, t.label, modifier = Modifier.size(22.dp), tint = if (sel) c.primary else c.muted)
                                    Text(t.label, color = if (sel) c.primary else c.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                    }
                }
            }
        }

        // ---- Acknowledgment modal (blocking) ----
        if (!accepted) {
            // Not dismissible and onDismiss does nothing, so this dialog stays over everything
            // until accept changes accepted. It is declared after the main content so it
            // draws on top.
            AppDialog("Before you fill the box", dismissible = false, onDismiss = { }) {
                Box(Modifier.height(8.dp)); Text("Read and confirm once:", color = c.fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Box(Modifier.height(10.dp))
                // Each DISCLAIMER entry is a pair: the first item is shown as a heading and the
                // second as its text.
                DISCLAIMER.forEach { Text("• ${it.first}. ${it.second}", color = c.muted, fontSize = 13.5.sp, modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp)) }
                Box(Modifier.height(8.dp))
                // The whole row toggles the checkbox, not just the box itself.
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.warn.copy(alpha = 0.1f)).clickable { ackChecked = !ackChecked }.padding(10.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // ackChecked lives only in remember and is never persisted; only accept
                    // records consent.
                    Checkbox(ackChecked, { ackChecked = it })
                    Text("I understand this is a personal organizer and does not replace a licensed pharmacist, doctor, or the medication label.", color = c.fg, fontSize = 13.sp, modifier = Modifier.weight(1f))
                }
                Box(Modifier.height(10.dp))
                // The button is disabled until the box is checked, and the onClick guard repeats
                // that check before calling accept.
                Button({ if (ackChecked) vm.accept() }, enabled = ackChecked, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = c.primary, contentColor = c.onPrimary)) { Text("Agree and open my pill box", fontWeight = FontWeight.Bold) }
            }
        }

        // ---- Legal modal ----
        if (showLegal) {
            // Unlike the acknowledgment, this dialog closes through onDismiss.
            AppDialog("Medical disclaimer", onDismiss = { showLegal = false }) {
                Text("This app is a private pill organizer. It does not diagnose, treat, cure, or prevent disease; does not recommend medications, doses, drug interactions, or schedule changes; and does not replace a licensed pharmacist, doctor, or the medication label. It does not confirm that a medication was taken, and does not provide medical advice, emergency response, or automated emergency reporting — in an emergency call local emergency services. All reminders depend on an active connection, permissions, device battery settings, and operating-system scheduling; sound alerts also require a user-provided notification sound file. Backup and restore protect only data saved in this private on-device database; this app cannot recover medication information lost before it was created.", color = palette().fg, fontSize = 13.5.sp)
            }
        }

        // ---- Person (whose pill box) picker ----
        if (showPerson) {
            AppDialog("Whose pill box", onDismiss = { showPerson = false }) {
                // Selecting a profile switches the active person and closes the picker. With no
                // profiles, only the hint line shows.
                people.forEach { person ->
                    val sel = person.id == personId
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (sel) c.primary else c.surface).clickable { vm.selectPerson(person.id); showPerson = false }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(person.name + if (person.notificationsMuted) "  · quiet" else "", color = if (sel) c.onPrimary else c.fg, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    }
                }
                Text("Manage profiles on the More tab.", color = c.muted, fontSize = 12.sp)
            }
        }
    }
}

/**
 * A 208dp side column with the logo, one row per tab and a Report row; the highlight follows the
 * same rule as the bottom bar.
 */
@Composable
private fun Rail(tab: Tab, report: Boolean, onTab: (Tab) -> Unit, onReport: () -> Unit) {
    val c = palette()
    Column(Modifier.width(208.dp).fillMaxHeight().background(c.surface).drawBehind {
        val stroke = 1.dp.toPx()
        // The line is centred half a stroke in from the right edge so the whole stroke stays
        // inside the column. For example, 1dp at density 3 is 3px, drawn at width − 1.5.
        drawLine(c.border, Offset(size.width - stroke / 2f, 0f), Offset(size.width - stroke / 2f, size.height), stroke)
    }.statusBarsPadding().navigationBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(bottom = 8.dp)) {
            RxMark(40.dp); Column { Text("Pill Popper", color = c.fg, fontSize = 20.sp, fontFamily = displayFont, lineHeight = 22.sp); Text("On this device", color = c.muted, fontSize = 12.sp) }
        }
        Tab.entries.forEach { t ->
            val sel = !report && tab == t
            Row(Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(12.dp)).background(if (sel) c.primary else c.surface).clickable { onTab(t) }.padding(12.dp, 0.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The description is null because the label text beside the icon already names it.
                Icon(t.icon, null, modifier = Modifier.size(18.dp), tint = if (sel) c.onPrimary else c.fg)
                Text(t.label, color = if (sel) c.onPrimary else c.fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // The Report row is highlighted exactly when report is true, and the tab rows are not
        // highlighted then.
        Text("Report", color = if (report) c.onPrimary else c.fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(12.dp)).background(if (report) c.primary else c.surface).clickable(onClick = onReport).padding(12.dp, 12.dp))
        Spacer(Modifier.weight(1f))
    }
}
