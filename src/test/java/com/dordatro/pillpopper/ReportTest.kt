/*
 * Covers the caregiver report as it appears on screen and as handed to Android's print framework.
 * Setup fills in Me's details, loads the sample week, adds a store and a refill, then opens the
 * report from More, so both tests read the same content. A shadow replaces PrintManager.print to
 * record the job name and adapter. The print test lays the adapter out by hand and inspects its
 * lines.
 */
package com.dordatro.pillpopper

import android.os.CancellationSignal
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.dordatro.pillpopper.print.ReportDocument
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The caregiver report on screen, and its hand-off to the print service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReportTest.RecordingPrintManager::class])
class ReportTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** There is no print service under Robolectric: this records what the app hands over. */
    @Implements(PrintManager::class)
    class RecordingPrintManager {
        // Records the job and returns no PrintJob; the test needs only the name and adapter.
        @Implementation fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
            jobs += name to adapter
            return null
        }
        // Shared by all tests, so start clears it before each one.
        companion object { val jobs = mutableListOf<Pair<String, PrintDocumentAdapter>>() }
    }

    @Before fun start() {
        RecordingPrintManager.jobs.clear()
        rule.agree()
        rule.until { runBlocking { dao.inventoryList().size == 17 } }
        runBlocking {
            val me = dao.personList().single()
            // Passing the existing member as the first argument updates Me in place; the other
            // tests pass null to create a member.
            repo.savePerson(me, "Me", "1950-02-03", "", "", "Penicillin", "", "Ann", "555-0101", "", false)
            // The sample week is built from the medications given, here Me's whole catalogue.
            repo.loadSample(dao.medicationList())
            repo.saveStore(null, "Corner Pharmacy", "1 Main St", "555-0100", "", "", me.id)
            repo.refill(dao.medicationList().single { it.name == "Iron" }.id, 30.0, dao.storeList().single().id, "2026-01-05", "")
        }
        rule.tab("More")
        rule.tap("Caregiver report")
    }

    @Test fun theReportShowsTheMemberTheirListBoxNotesStoresAndRefills() {
        // "70.0 units" and "70 days" together mean Iron is used at one unit a day.
        listOf("Prepared for Me.", "Born 1950-02-03", "Allergies: Penicillin", "Caregiver: Ann · 555-0101", "Active list", "Iron", "70 days",
            "Weekly box", "Lunch: Sun Iron, Vitamin C, Calcium", "Educational notes", "Potential conflict. Iron and Calcium (same compartment). Calcium taken with iron",
            "Stores", "Corner Pharmacy — 555-0100 · 1 Main St", "Recent refills", "2026-01-05: Iron +30.0").forEach { rule.waitForText(it, substring = true) }
    }

    /**
     * The adapter is laid out as a print service would. Its onWrite cannot run here: Robolectric has no native
     * PdfDocument (startPage throws "document is closed!"), so the lines it would draw are checked instead.
     */
    @Test fun printHandsTheReportLinesToThePrintManager() {
        rule.tap("Print / Save PDF")
        val (name, adapter) = RecordingPrintManager.jobs.single()
        assertEquals("Pill Popper caregiver report", name)
        val attributes = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("r", "r", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
        var info: PrintDocumentInfo? = null
        // Null old attributes, as on a first layout. The callback sets info before onLayout
        // returns here, so the check below can read it.
        adapter.onLayout(null, attributes, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(laidOut: PrintDocumentInfo, changed: Boolean) { info = laidOut }
        }, null)
        assertEquals("caregiver-report.pdf", info?.name)

        // Cast to the app's adapter to read the lines onWrite would draw.
        val lines = (adapter as ReportDocument).lines
        // The first two lines carry a generation time, cut off before comparing.
        assertEquals(listOf("Pill Popper caregiver summary", "Prepared for Me."), lines.take(2).map { it.substringBefore(" Generated") })
        listOf("Allergies: Penicillin", "Iron 65 mg · 70.0 units · 70 days", "Potential conflict. Iron and Calcium. Calcium taken with iron can reduce iron absorption.",
            "Corner Pharmacy 555-0100 1 Main St", "2026-01-05: Iron +30.0").forEach { assertTrue(it, it in lines) }
        // The printed box gives one slot per line with days joined by "|", and only its start is
        // checked.
        assertTrue(lines.any { it.startsWith("Lunch — Sun: Iron, Vitamin C, Calcium | Mon: Iron, Vitamin C, Calcium") })
    }
}
