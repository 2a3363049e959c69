/*
 * Robolectric tests drive PillRepository against the app database, checking first-start seeding,
 * per-member isolation, stock changes from doses and refills, JSON and CSV round trips, note
 * validation and the last-member guard. The FreshApp rule runs before each test, and the DAO and
 * repository are lazy, so they are only built on first use inside the test body. Most tests begin
 * with seeded(), which returns the one member's id. Assertions read tables straight through the
 * DAO to see exactly what the repository wrote.
 */
package com.dordatro.pillpopper.data

import com.dordatro.pillpopper.FreshApp
import com.dordatro.pillpopper.app
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PillRepositoryTest {
    @get:Rule val fresh = FreshApp()

    private val dao by lazy { AppDatabase.get(app).pill() }
    private val repo by lazy { PillRepository(dao) }

    /**
     * single() throws unless seeding left exactly one member, so this helper also checks that
     * seeding produced one member.
     */
    private fun seeded(): Long = runBlocking { repo.seedIfEmpty(); dao.personList().single().id }

    /**
     * All optional fields are blank and the id is null, so this inserts a new member; tests use
     * the result as that member's id.
     */
    private suspend fun addPerson(name: String) = repo.savePerson(null, name, "", "", "", "", "", "", "", "", false)

    /**
     * Each member owns a separate copy of the catalogue, so the lookup needs both the owner and
     * the name; first() fails the test if there is no match.
     */
    private suspend fun med(personId: Long, name: String) = dao.medicationList().first { it.personId == personId && it.name == name }

    private suspend fun qty(medId: Long) = dao.inventoryFor(medId)!!.currentQty

    /**
     * The second seedIfEmpty call must add nothing. The checks expect 17 medications, each with
     * its own inventory row, and 11 rules that all have a null personId.
     */
    @Test fun firstStartSeedsMeCatalogueAndBuiltInRulesOnce() = runBlocking {
        repo.seedIfEmpty(); repo.seedIfEmpty()
        assertEquals(listOf("Me"), dao.personList().map { it.name })
        assertEquals(17, dao.medicationList().size)
        assertEquals(17, dao.inventoryList().size)
        assertEquals(11, dao.ruleList().size)
        assertTrue(dao.ruleList().all { it.personId == null })
    }

    /**
     * A new member starts with a full catalogue and stock rows of their own, but with no
     * schedules.
     */
    @Test fun eachMemberSeesOnlyTheirOwnBoxStockDosesRefillsAndRules() = runBlocking {
        val me = seeded()
        val dad = addPerson("Dad")
        assertEquals(17, repo.medications(dad).first().size)
        assertEquals(17, repo.inventory(dad).first().size)
        assertTrue(repo.schedules(dad).first().isEmpty())

        val mine = med(me, "Iron")
        val his = med(dad, "Iron")
        repo.placeOne(mine.id, 2, "lunch", 1.0)
        repo.placeEveryDay(his.id, "evening", 1.0)
        val mySchedule = repo.schedules(me).first().single()
        repo.markDose(mySchedule, "2026-12-15", "taken")
        repo.refill(his.id, 30.0, null, "2026-12-16", "")
        repo.saveRule("Iron", "Zinc", "conflict", "Mine only.", me)

        assertEquals(listOf(mine.id), repo.schedules(me).first().map { it.medicationId })
        // placeEveryDay creates seven schedule rows for one medication, while placeOne earlier
        // created a single row.
        assertEquals(7, repo.schedules(dad).first().count { it.medicationId == his.id })
        assertEquals(listOf(mySchedule.id), repo.doses(me).first().map { it.scheduleId })
        assertTrue(repo.doses(dad).first().isEmpty())
        assertEquals(listOf(his.id), repo.refills(dad).first().map { it.medicationId })
        assertTrue(repo.refills(me).first().isEmpty())
        assertEquals(30.0, repo.inventory(dad).first().single { it.medicationId == his.id }.currentQty, 0.0)
        assertTrue(repo.inventory(me).first().none { it.medicationId == his.id })
        // Eleven built-in rules plus the one note saved for this member gives 12; Dad sees only
        // the 11 built-ins.
        assertEquals(12, repo.rules(me).first().size)
        assertEquals(11, repo.rules(dad).first().size)
    }

    @Test fun takingLowersStockOnceAndSkipOrUndoGivesItBackClampedAtZero() = runBlocking {
        val me = seeded()
        val iron = med(me, "Iron")
        repo.saveMedication(iron, iron.name, iron.brand, iron.dosage, iron.form, iron.notes, true, null, 10.0, 5.0, "tablets", me)
        repo.placeOne(iron.id, 1, "lunch", 2.0)
        val s = dao.scheduleList().single()

        // The dose is 2.0 and stock is 10. Marking "taken" twice on the same date takes stock only
        // to 8. Switching to "skipped" returns the 2.
        repo.markDose(s, "2026-12-14", "taken"); repo.markDose(s, "2026-12-14", "taken")
        assertEquals(8.0, qty(iron.id), 0.0)
        repo.markDose(s, "2026-12-14", "skipped")
        assertEquals(10.0, qty(iron.id), 0.0)
        assertEquals("skipped", dao.doseFor(s.id, "2026-12-14")!!.status)
        // After "taken" and then an undo, stock is back at 10 and the dose row is gone.
        repo.markDose(s, "2026-12-14", "taken"); repo.undoDose(s.id, "2026-12-14")
        assertEquals(10.0, qty(iron.id), 0.0)
        assertNull(dao.doseFor(s.id, "2026-12-14"))

        // Stock is 1 and the dose is 2, so stock is clamped to 0 rather than going to -1.
        repo.saveMedication(iron, iron.name, iron.brand, iron.dosage, iron.form, iron.notes, true, null, 1.0, 5.0, "tablets", me)
        repo.markDose(s, "2026-12-15", "taken")
        assertEquals(0.0, qty(iron.id), 0.0)
    }

    @Test fun refillRaisesStockAndIsLogged() = runBlocking {
        val me = seeded()
        val d3 = med(me, "Vitamin D3")
        // The refill amount is read back as the stock, so this seeded item must start at zero.
        repo.refill(d3.id, 30.0, null, "2026-12-01", "pharmacy")
        assertEquals(30.0, qty(d3.id), 0.0)
        assertEquals(listOf("2026-12-01"), dao.refillList().map { it.refillDate })
    }

    @Test fun jsonExportThenImportRestoresEveryTable() = runBlocking {
        val me = seeded()
        val dad = addPerson("Dad")
        repo.saveStore(null, "Corner Pharmacy", "1 Main St", "", "", "", me)
        repo.loadSample(repo.medications(me).first())
        repo.markDose(dao.scheduleList().first(), "2026-12-14", "taken")
        repo.refill(med(dad, "Calcium").id, 12.0, dao.storeList().single().id, "2026-12-10", "")
        repo.saveRule("Iron", "Tea", "conflict", "Own note.", dad)
        // Snapshots all eight tables so the comparison after import covers ids as well as values.
        suspend fun everything() = listOf(dao.personList(), dao.storeList(), dao.medicationList(), dao.inventoryList(),
            dao.scheduleList(), dao.refillList(), dao.ruleList(), dao.doseList())
        val before = everything()
        val json = repo.exportJson()

        repo.resetDevice()
        assertEquals(34, repo.importJson(json))
        // Exact equality means the import must bring back the original ids and every link between
        // rows.
        assertEquals(before, everything())
    }

    @Test fun jsonWithNoUsableMedicationsIsRefusedAndNothingReplaced() = runBlocking {
        seeded()
        val before = dao.medicationList()
        // Neither input is accepted. The first has no medications, and the second has one entry
        // with id 0 and one with a blank name.
        for (bad in listOf("""{"people":[]}""", """{"medications":[{"id":0,"name":"Iron"},{"id":4,"name":" "}]}""")) {
            assertTrue(runCatching { repo.importJson(bad) }.isFailure)
        }
        // A refused import must leave the existing rows in place.
        assertEquals(before, dao.medicationList())
    }

    @Test fun csvImportMergesSkippingNamesReplacesAfterClearingAndRefusesHeaderOnly() = runBlocking {
        val me = seeded()
        repo.saveMedication(null, "Zinc", "", "25 mg", "Tablet", "", true, null, 40.0, 8.0, "tablets", me)
        val csv = repo.exportMedsCsv(me)
        val dad = addPerson("Dad")

        // In merge mode only Zinc is new for Dad, so the 17 names he already has are skipped. The
        // stock amount comes with Zinc, and its inventory row is owned by Dad.
        assertEquals("Merged. Added 1. Skipped 17 matching names.", repo.importMedsCsv(dad, csv, false))
        val zinc = med(dad, "Zinc")
        assertEquals(40.0, qty(zinc.id), 0.0)
        assertEquals(dad, dao.inventoryFor(zinc.id)!!.personId)

        repo.placeEveryDay(zinc.id, "morning", 1.0)
        // Replace mode clears Dad's box, including his schedules, and then adds all 18 rows from
        // the file.
        assertEquals("Replaced this box. Added 18. Skipped 0 duplicate names in the file.", repo.importMedsCsv(dad, csv, true))
        assertEquals(18, repo.medications(dad).first().size)
        assertTrue(repo.schedules(dad).first().isEmpty())

        val header = "name,brand,dosage,form,notes,active,store,on_hand,reorder_at,unit\r\n"
        // A CSV with only a header is refused, and Dad's 18 medications stay.
        assertTrue(runCatching { repo.importMedsCsv(dad, header, true) }.isFailure)
        assertEquals(18, repo.medications(dad).first().size)
    }

    @Test fun aNoteNeedsTwoDifferentMedicationsAndASummaryAndABlankNameSavesAsUnnamed() = runBlocking {
        val me = seeded()
        // Names that differ only by case count as the same medication, and a blank summary is
        // refused, so neither note is saved.
        repo.saveRule("Iron", "iron", "conflict", "Same twice.", me)
        repo.saveRule("Iron", "Zinc", "conflict", " ", me)
        assertEquals(11, dao.ruleList().size)
        repo.savePerson(null, " ", "", "", "", "", "", "", "", "", false)
        assertEquals(listOf("Me", "Unnamed"), dao.personList().map { it.name })
    }

    @Test fun theLastMemberCannotBeDeleted() = runBlocking {
        val me = seeded()
        // With one member left, deletePerson returns null and deletes nothing. With two members it
        // returns the id of the one who remains.
        assertNull(repo.deletePerson(me))
        val dad = addPerson("Dad")
        assertEquals(dad, repo.deletePerson(me))
        assertEquals(listOf("Dad"), dao.personList().map { it.name })
        assertTrue(dao.medicationList().all { it.personId == dad })
    }
}
