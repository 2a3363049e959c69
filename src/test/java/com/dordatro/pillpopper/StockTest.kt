/*
 * Checks the Stock tab's per-medication figures under the sample week, and a refill's path through
 * to the refill history and the caregiver report. Each test accepts the first-run dialog, loads
 * the sample week from Box and opens Stock.
 */
package com.dordatro.pillpopper

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dordatro.pillpopper.data.Store
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class StockTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Before fun startWithTheSampleWeek() {
        rule.agree()
        rule.loadSample()
        rule.tab("Stock")
    }

    @Test fun onHandDailyUseDaysLeftAndLowForScheduledAndUnscheduledMedications() {
        // Melatonin: 6 units at one a day gives 6 days, and it is flagged low.
        rule.waitForText("6 units on hand · 1 a day")
        rule.waitForText("6 days")
        rule.waitForText("45 days")
        // An unscheduled medication shows zero daily use and "No schedule" instead of days left.
        rule.waitForText("0 units on hand · 0 a day")
        rule.waitForText("No schedule")
        // Exactly one medication is low in the sample week.
        assertEquals(1, rule.onAllNodes(hasText("Low stock")).fetchSemanticsNodes().size)

        val probiotic = runBlocking { dao.medicationList() }.first { it.name == "Probiotic" }.id
        runBlocking {
            // Two a day for seven days is 14; removing one placement of 2 leaves 12, and 12 / 7 ≈
            // 1.71 a day.
            repo.placeEveryDay(probiotic, "dinner", 2.0)
            repo.removePlacement(dao.scheduleList().first { it.medicationId == probiotic }.id)
        }
        rule.waitForText("0 units on hand · 1.71 a day")
    }

    @Test fun aRefillRaisesStockClearsTheLowFlagAndShowsInTheHistoryAndReport() {
        runBlocking { dao.insertStore(Store(name = "Corner Pharmacy", address = "", phone = "", websiteUrl = "", purchaseLink = "")) }
        // Refill buttons are taken to be in name order, so Melatonin's sorted index picks its
        // button.
        val melatonin = runBlocking { dao.medicationList() }.map { it.name }.sorted().indexOf("Melatonin")
        rule.onAllNodes(hasText("Refill") and hasClickAction())[melatonin].apply { performScrollTo() }.performClick()
        rule.waitForText("Refill Melatonin")
        rule.type("Quantity", "30")
        rule.tap("Corner Pharmacy")
        rule.tap("Save refill")

        // 6 on hand + 30 refilled = 36, which clears the low flag.
        rule.waitForText("36 units on hand · 1 a day")
        rule.waitForNoText("Low stock")
        val today = LocalDate.now()
        // The history line uses today's ISO date.
        rule.waitForText("$today · Melatonin · +30 · Corner Pharmacy")
        rule.tab("More")
        rule.tap("Caregiver report")
        // The report shows the refill quantity as a decimal.
        rule.waitForText("$today: Melatonin +30.0")
    }
}
