package com.dordatro.pillpopper

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dordatro.pillpopper.data.Medication
import com.dordatro.pillpopper.data.ScheduleEntity
import com.dordatro.pillpopper.data.Store
import com.dordatro.pillpopper.domain.DAY_NAMES
import com.dordatro.pillpopper.ui.BoxScreenFlowRowContent
import com.dordatro.pillpopper.ui.LightPalette
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class BoxWeekMedsTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val today = LocalDate.now()

    @Before fun start() = rule.agree()

    private fun schedules() = runBlocking { dao.scheduleList() }

    @Test fun takeLowersStockAndTallySkipRecordsSkippedUndoRestores() {
        rule.loadSample()
        rule.tap("Take")
        rule.waitForText("44 left")
        rule.waitForText("1/8")
        val dose = runBlocking { dao.doseList() }.single()
        assertEquals(today.toString() to "taken", dose.date to dose.status)

        rule.tap("Undo")
        rule.waitForText("45 left")
        rule.tap("Skip")
        rule.waitForText("skipped")
        rule.waitForText("45 left")
        assertEquals("skipped", runBlocking { dao.doseList() }.single().status)
    }

    @Test fun addingToACompartmentPlacesTheMedicationOnThatDayOnly() {
        rule.tap("Add to lunch")
        rule.tap("Vitamin C")
        rule.until { schedules().isNotEmpty() }
        val placed = schedules().single()
        assertEquals(Triple(today.dayOfWeek.value % 7, "lunch", "Vitamin C"),
            Triple(placed.dayOfWeek, placed.timeSlot, runBlocking { dao.medicationList() }.first { it.id == placed.medicationId }.name))
        rule.waitForText("Vitamin C")
    }

    @Test fun sampleWeekShowsTheCalciumIronConflictAndItsDisclaimerAndClearEmptiesTheBox() {
        rule.loadSample()
        rule.waitForText("Calcium taken with iron can reduce iron absorption.", substring = true)
        rule.tap("Full medical disclaimer")
        rule.waitForText("Medical disclaimer")

        rule.tap("Clear")
        rule.waitForText("The box is clear")
        assertEquals(0, schedules().size)
    }

    @Test fun theSampleNoticeClearScheduleButtonCallsOnClear() {
        var cleared = false
        val med = Medication(name = "Iron", brand = "", dosage = "", form = "tablet", notes = "", isActive = true)
        val row = ScheduleEntity(medicationId = 1, dayOfWeek = 1, timeSlot = "Breakfast", units = 1.0)
        val notice = BoxScreenFlowRowContent({}, med, null, { _, _, _ -> }, row, today, LightPalette, { _, _ -> }, null) { cleared = true }
        rule.runOnUiThread { rule.activity.setContent { FlowRow { with(notice) { Content() } } } }
        rule.tap("Clear schedule")
        assertTrue(cleared)
    }

    @Test fun aWeekCellOpensThatDayAndSlotOnBox() {
        rule.loadSample()
        rule.tab("Week")
        val day = (today.dayOfWeek.value % 7 + 3) % 7
        rule.onAllNodes(hasText("Magnesium", substring = true) and hasClickAction())[day].apply { performScrollTo() }.performClick()
        rule.waitForText("COMPARTMENT")
        rule.waitForText(DAY_NAMES[day])
        rule.waitForText("Jump to today")
    }

    @Test fun medsSearchAndFiltersNarrowTheCatalogue() {
        rule.loadSample()
        rule.tab("Meds")
        rule.type("Search", "vitamin")
        rule.waitForText("Vitamin B12")
        rule.waitForNoText("Aspirin")
        rule.type("Search", "")
        rule.tap("In the box")
        rule.waitForText("Iron")
        rule.waitForNoText("Aspirin")
        rule.tap("Inactive")
        rule.waitForText("Nothing matches.")
    }

    @Test fun aMedicationIsAddedEditedAndDeletedWithTwoTaps() {
        runBlocking { dao.insertStore(Store(name = "Corner Pharmacy", address = "", phone = "", websiteUrl = "", purchaseLink = "")) }
        rule.tab("Meds")
        rule.tap("Add medication")
        rule.type("Name", "Zinc")
        rule.type("On hand", "40")
        rule.tap("Save")
        rule.waitForText("40 units")
        val zinc = runBlocking { dao.medicationList() }.single { it.name == "Zinc" }

        rule.tap("Zinc")
        rule.type("On hand", "12")
        rule.type("Reorder at", "15")
        rule.tap("Corner Pharmacy")
        rule.tap("Save")
        rule.waitForText("12 units")
        val inv = runBlocking { dao.inventoryFor(zinc.id)!! }
        assertEquals(12.0 to 15.0, inv.currentQty to inv.reorderThresh)
        assertEquals(runBlocking { dao.storeList() }.single().id, runBlocking { dao.medicationList() }.single { it.name == "Zinc" }.storeId)

        rule.tap("Zinc")
        rule.tap("Delete from this device")
        rule.tap("Yes, delete")
        rule.waitForNoText("Zinc")
    }

    @Test fun placementsAreAddedOnADayEveryDayAndRemoved() {
        rule.tab("Meds")
        rule.tap("Iron")
        rule.tap("Tue")
        rule.tap("Lunch")
        rule.tap("Add here")
        rule.waitForText("Tue · Lunch · 1")
        rule.tap("Every day")
        rule.waitForText("Sat · Lunch · 1")
        assertEquals(7, schedules().size)
        rule.tap("Remove")
        rule.until { schedules().size == 6 }
    }
}
