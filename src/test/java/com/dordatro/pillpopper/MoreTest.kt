/*
 * Exercises the More tab's settings from the user's side: theme, family members, slot times,
 * reminders, stores, personal guidance notes, the sample week, and the clear and reset actions.
 * Each test accepts the first-run dialog and opens More. It acts through the shared UI helpers,
 * then confirms the effect in shared preferences, the DAO or Robolectric's shadow AlarmManager.
 * These tests expect seven scheduled alarms while reminders are on. Quieting the active member, or
 * turning reminders off, leaves none.
 */
package com.dordatro.pillpopper

import android.app.AlarmManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MoreTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read again on each access, so every check sees the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * The same preferences file FreshApp clears before each test; mode 0 is private.
     */
    private val prefs get() = app.getSharedPreferences("pill_popper", 0)

    @Before fun start() {
        rule.agree()
        rule.tab("More")
    }

    @Test fun themeChipsAndTheHeaderIconSwitchTheThemeAndItIsRemembered() {
        rule.tap("Dark")
        // After Dark, the header icon offers light, and tapping it must store "light".
        rule.onNodeWithContentDescription("Switch to light").performClick()
        rule.until { prefs.getString("theme", null) == "light" }
        rule.tap("Match device")
        rule.until { prefs.getString("theme", null) == "system" }
        rule.tap("Dark")
        // Recreating the activity proves the dark choice was kept: the header again offers to
        // switch to light.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithContentDescription("Switch to light").assertExists()
    }

    @Test fun familyMembersAreAddedEditedPickedQuietedAndRemoved() {
        rule.tap("Add a person")
        rule.type("Name", "Dad")
        rule.tap("Save person")
        // The default Me plus the new person.
        rule.until { runBlocking { dao.personList().size } == 2 }
        val dad = runBlocking { dao.personList() }.single { it.name == "Dad" }.id
        rule.tab("Meds")
        rule.waitForText("Levothyroxine")
        // A new member gets a 17-row inventory of their own.
        rule.until { runBlocking { dao.inventoryList() }.count { it.personId == dad } == 17 }
        rule.tab("Box")
        // No placements exist yet, so Box shows its empty message.
        rule.waitForText("The box is clear")

        // Tapping Dad's name opens the member picker, so Dad is active here; choosing Me makes Me
        // active again.
        rule.tap("Dad")
        rule.tap("Me")
        rule.waitForNoText("Whose pill box")
        rule.tab("More")
        // The first clickable Edit is taken as Dad's, and the check below confirms the change
        // landed on Dad.
        rule.onAllNodes(hasText("Edit") and hasClickAction())[0].apply { performScrollTo() }.performClick()
        rule.type("Allergies", "Penicillin")
        rule.type("Caregiver phone", "555-0100")
        rule.tap("Save person")
        rule.until { runBlocking { dao.personList() }.single { it.id == dad }.allergies == "Penicillin" }

        // One alarm per slot before quieting.
        assertEquals(7, alarms.size)
        rule.toggle("Quiet")
        rule.waitForText("Me · quiet")
        rule.until { alarms.isEmpty() }

        // No Remove button is left once only Me remains, which the last wait checks.
        rule.tap("Remove")
        rule.until { runBlocking { dao.personList() }.map { it.name } == listOf("Me") }
        rule.waitForNoText("Remove")
    }

    @Test fun aChangedSlotTimeShowsOnBoxAndReArmsItsAlarm() {
        // Saving a new time must both relabel the slot on Box and re-arm its alarm.
        rule.type("Morning", "07:15")
        rule.tap("Save times")
        rule.tab("Box")
        rule.waitForText("7:15 AM")
        // Finds the alarm by the slot extra in its PendingIntent and reads its trigger time in
        // local time.
        val morning = alarms.single { shadowOf(it.operation).savedIntent.getStringExtra("slot") == "morning" }
        val at = Calendar.getInstance().apply { timeInMillis = morning.triggerAtTime }
        assertEquals(7 to 15, at[Calendar.HOUR_OF_DAY] to at[Calendar.MINUTE])
    }

    @Test fun remindersOffCancelsTheAlarmsAndOnSetsThemAgain() {
        assertEquals(7, alarms.size)
        rule.toggle("Reminders")
        rule.until { alarms.isEmpty() }
        rule.toggle("Reminders")
        // Turning reminders back on restores all seven alarms.
        rule.until { alarms.size == 7 }
    }

    @Test fun storesAreAddedKeptAcrossTabsAndRemoved() {
        rule.tap("Add store")
        rule.type("Store name", "Corner Pharmacy")
        rule.type("Address", "1 Main St")
        rule.tap("Save store")
        rule.waitForText("1 Main St")
        // Leaving More and coming back shows the store was kept.
        rule.tab("Box")
        rule.tab("More")
        rule.waitForText("Corner Pharmacy")
        rule.tap("Remove")
        rule.waitForText("No stores yet.")
    }

    @Test fun ownGuidanceNotesAreAddedAndRemoved() {
        rule.tap("Add note")
        // Clickable medication names appear more than once. Indexes 0 and 1 pick the two members
        // of the pair, as the saved title "Aspirin · Vitamin C" confirms.
        rule.onAllNodes(hasText("Aspirin") and hasClickAction())[0].apply { performScrollTo() }.performClick()
        rule.onAllNodes(hasText("Vitamin C") and hasClickAction())[1].apply { performScrollTo() }.performClick()
        rule.tap("Beneficial synergy")
        rule.type("Summary", "Taken together.")
        rule.tap("Save note")
        rule.waitForText("Aspirin · Vitamin C")
        rule.waitForText("Synergy. Taken together.")
        rule.tap("Remove")
        rule.waitForText("No personal notes yet.")
    }

    @Test fun sampleWeekLoadsAndClearsAndTheReportOpens() {
        // The sample week places catalogue medications, so it waits for all 17 first.
        rule.until { runBlocking { dao.medicationList().size } == 17 }
        rule.tap("Load sample week")
        // 56 schedule rows is the size of the loaded sample week.
        rule.until { runBlocking { dao.scheduleList().size } == 56 }
        rule.tap("Clear sample week")
        rule.until { runBlocking { dao.scheduleList().isEmpty() } }
        rule.tap("Caregiver report")
        rule.waitForText("Medication summary")
    }

    @Test fun clearingTheScheduleKeepsMedicationsAndResetNeedsTwoTaps() {
        rule.until { runBlocking { dao.medicationList().size } == 17 }
        runBlocking {
            repo.placeEveryDay(dao.medicationList().first().id, "morning", 1.0)
            // A logged dose means clearing must empty two tables. Adding Dad makes the medication
            // count below two catalogues.
            repo.markDose(dao.scheduleList().first(), "2026-12-14", "taken")
            repo.savePerson(null, "Dad", "", "", "", "", "", "", "", "", false)
        }
        rule.tap("Clear schedule and dose log")
        rule.until { runBlocking { dao.scheduleList().isEmpty() && dao.doseList().isEmpty() } }
        // Both members' catalogues survive: 2 × 17.
        assertEquals(34, runBlocking { dao.medicationList().size })

        // Reset takes two taps, and the second confirms.
        rule.tap("Reset app data")
        rule.tap("Erase everything on this device")
        // Reset returns to the first-run acceptance screen with only Me left.
        rule.waitForText("Agree and open my pill box")
        rule.until { runBlocking { dao.personList() }.map { it.name } == listOf("Me") }
    }
}
