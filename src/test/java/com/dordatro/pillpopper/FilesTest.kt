/*
 * Drives the More tab's backup and meds CSV features end to end, answering each document picker
 * with a temporary file through pick. FreshApp resets the app's singletons before the activity
 * rule launches MainActivity, and the rule order 0, 1, 2 keeps it that way. Each test accepts the
 * first-run dialog and waits for the starter inventory. It then seeds data through the repository,
 * acts through the More screen, and judges the result by reading the DAO directly rather than the
 * screen alone.
 */
package com.dordatro.pillpopper

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.dordatro.pillpopper.data.PillDao
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Backup and the meds CSV through More, the document pickers answered with real files. */
@RunWith(RobolectricTestRunner::class)
class FilesTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 2) val tmp = TemporaryFolder()

    /**
     * Created on first use, once TemporaryFolder has set up, and the same file is written by the
     * export and read back by the restore or import in one test.
     */
    private val file by lazy { tmp.newFile() }

    @Before fun start() {
        rule.agree()
        // The tests that follow expect 17 inventory rows per member, so waiting here keeps seeding
        // from racing the app's first-run setup.
        rule.until { db { inventoryList().size == 17 } }
    }

    /**
     * Runs a suspending DAO call on the test thread with the DAO as receiver, returning its
     * result.
     */
    private fun <T> db(block: suspend PillDao.() -> T) = runBlocking { dao.block() }
    private fun me() = db { personList().single { it.name == "Me" }.id }
    private fun addDad() = runBlocking { repo.savePerson(null, "Dad", "", "", "", "", "", "", "", "", false) }
    private fun medsOf(person: Long) = db { medicationList().filter { it.personId == person } }
    /**
     * Each table becomes a set, so comparing two snapshots ignores row order.
     */
    private fun everything() = db { listOf(personList(), medicationList(), scheduleList(), inventoryList(), refillList(), storeList()).map { it.toSet() } }

    @Test fun aBackupRestoresBothMembersTheirBoxesAndStockAfterAReset() {
        val dad = addDad()
        runBlocking {
            // Dad has his own catalogue copy as soon as addDad returns, which is why the next line
            // finds his Iron.
            repo.loadSample(medsOf(me()))
            val iron = medsOf(dad).single { it.name == "Iron" }.id
            repo.saveStore(null, "Corner Pharmacy", "", "", "", "", dad)
            repo.placeEveryDay(iron, "evening", 1.0)
            repo.refill(iron, 30.0, dao.storeList().single().id, "2026-01-05", "")
        }
        val before = everything()
        rule.tab("More")
        rule.tap("Export backup")
        rule.pick(file)
        rule.waitForText("Exported a backup.")
        rule.waitForText("Last backup:", substring = true)

        rule.tap("Reset app data")
        rule.tap("Erase everything on this device")
        rule.agree()
        // Only Me and an empty schedule remain, so the restore below has to bring back Dad, his
        // box and his stock.
        rule.until { db { personList().map { it.name } == listOf("Me") && scheduleList().isEmpty() } }
        rule.tap("Choose file to restore")
        rule.pick(file)
        // 34 is the two members' 17-medication catalogues together.
        rule.waitForText("Restored 34 medications", substring = true)
        assertEquals(before, everything())
    }

    @Test fun anEncryptedBackupIsNotJsonAndRestoresOnlyWithItsPassphrase() {
        rule.tab("More")
        rule.toggle("Encrypt with a passphrase")
        rule.type("Passphrase", "open sesame")
        rule.tap("Export backup")
        rule.pick(file)
        rule.waitForText("Exported an encrypted backup.")
        // An encrypted export must not parse as a JSON object.
        assertThrows(JSONException::class.java) { JSONObject(file.readText()) }

        // Dad is added after the export, so a failed restore must leave his catalogue in place: 34
        // medications in all.
        addDad()
        rule.type("Passphrase", "open sesame!")
        rule.tap("Choose file to restore")
        rule.pick(file)
        rule.waitForText("Restore failed. Nothing was replaced.", substring = true)
        assertEquals(34, db { medicationList() }.size)

        rule.type("Passphrase", "open sesame")
        rule.tap("Choose file to restore")
        rule.pick(file)
        // The right passphrase restores the one-member snapshot taken before Dad existed, so only
        // Me remains.
        rule.waitForText("Restored 17 medications", substring = true)
        assertEquals(listOf("Me"), db { personList() }.map { it.name })
    }

    @Test fun theMedsCsvMergesReplacesAndRefusesAHeaderOnlyFileIntoTheActiveBox() {
        // The 40.0 is the stock checked later on Dad's imported copy of Zinc.
        runBlocking { repo.saveMedication(null, "Zinc", "", "15 mg", "Tablet", "", true, null, 40.0, 10.0, "", me()) }
        rule.tab("More")
        rule.tap("Export meds CSV")
        rule.pick(file)
        rule.waitForText("Exported the medication list.")

        val dad = addDad()
        rule.tab("Box")
        // Tapping the active member's name opens the member picker; choosing Dad makes his box the
        // one the import targets.
        rule.tap("Me")
        rule.waitForText("Whose pill box")
        rule.tap("Dad")
        rule.waitForNoText("Whose pill box")
        rule.tab("More")
        rule.tap("Import meds CSV")
        rule.pick(file)
        rule.tap("Merge — skip matches")
        // Dad's 17 catalogue names match the file and only Zinc is new.
        rule.waitForText("Merged. Added 1. Skipped 17 matching names.")
        assertEquals(40.0, db { inventoryFor(medsOf(dad).single { it.name == "Zinc" }.id)!!.currentQty }, 0.0)

        rule.tap("Import meds CSV")
        rule.pick(file)
        rule.tap("Replace medications")
        // Replace clears Dad's list and adds all 18 exported rows; the list comparison below also
        // expects Me's order.
        rule.waitForText("Replaced this box. Added 18", substring = true)
        val replaced = medsOf(dad)
        assertEquals(medsOf(me()).map { it.name }, replaced.map { it.name })

        // A header with no data rows must be refused, and the last check confirms Dad's list is
        // unchanged.
        file.writeText("name,brand,dosage\r\n")
        rule.tap("Import meds CSV")
        rule.pick(file)
        rule.tap("Merge — skip matches")
        rule.waitForText("Import failed.", substring = true)
        assertEquals(replaced, medsOf(dad))
    }
}
