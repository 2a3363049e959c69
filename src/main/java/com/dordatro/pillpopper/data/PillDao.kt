/*
 * Room data-access interface for a medication tracker's local database. It covers people, stores,
 * medications, inventory, schedules, refill history, interaction rules, dose logs and a backup
 * log. Flow queries re-emit whenever their table changes, while the suspend list queries return
 * one snapshot. Each default method marked @Transaction chains the per-table deletes and inserts
 * so a bulk wipe or replacement either completes fully or rolls back. Rows that point at a person
 * or medication are always deleted before the rows they point at.
 */
package com.dordatro.pillpopper.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PillDao {
    /**
     * Returns the new row id. The default ABORT conflict strategy means inserting a person whose
     * primary key already exists throws rather than overwriting.
     */
    @Insert suspend fun insertPerson(person: Person): Long
    @Update  suspend fun updatePerson(person: Person)
    /**
     * Live, name-sorted stream of people; personList gives the same ordering once.
     */
    @Query("SELECT * FROM people ORDER BY name") fun people(): Flow<List<Person>>
    @Query("SELECT * FROM people ORDER BY name") suspend fun personList(): List<Person>
    @Query("DELETE FROM people") suspend fun clearPeople()

    @Insert suspend fun insertStore(store: Store): Long
    @Update  suspend fun updateStore(store: Store)
    @Query("SELECT * FROM stores ORDER BY name") fun stores(): Flow<List<Store>>
    @Query("SELECT * FROM stores ORDER BY name") suspend fun storeList(): List<Store>
    @Query("DELETE FROM stores") suspend fun clearStores()

    @Insert suspend fun insertMedication(med: Medication): Long
    @Update  suspend fun updateMedication(med: Medication)
    @Query("SELECT * FROM medications WHERE personId=:personId ORDER BY name") fun medications(personId: Long): Flow<List<Medication>>
    /**
     * Sorting by personId first groups each person's medications together, alphabetised within the
     * group.
     */
    @Query("SELECT * FROM medications ORDER BY personId, name") suspend fun medicationList(): List<Medication>
    @Query("DELETE FROM medications") suspend fun clearMedications()

    /**
     * REPLACE makes this an upsert: a row that clashes with a stored key replaces that row instead
     * of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertInventory(row: Inventory)
    @Update suspend fun updateInventory(row: Inventory)
    @Query("SELECT * FROM inventory WHERE personId=:personId") fun inventory(personId: Long): Flow<List<Inventory>>
    @Query("SELECT * FROM inventory") suspend fun inventoryList(): List<Inventory>
    /**
     * Returns null when the medication has no inventory row; LIMIT 1 keeps only the first match if
     * there are several.
     */
    @Query("SELECT * FROM inventory WHERE medicationId=:medicationId LIMIT 1") suspend fun inventoryFor(medicationId: Long): Inventory?
    @Query("DELETE FROM inventory") suspend fun clearInventory()

    @Insert suspend fun insertSchedule(row: ScheduleEntity): Long
    @Query("SELECT * FROM schedules WHERE personId=:personId ORDER BY time") fun schedules(personId: Long): Flow<List<ScheduleEntity>>
    @Query("SELECT * FROM schedules ORDER BY personId, time") suspend fun scheduleList(): List<ScheduleEntity>
    @Query("DELETE FROM schedules") suspend fun clearSchedules()

    @Insert suspend fun insertRefill(row: RefillHistory)
    /**
     * The live view lists newest refills first, while refillList returns every refill oldest
     * first.
     */
    @Query("SELECT * FROM refills WHERE personId=:personId ORDER BY dateMs DESC") fun refills(personId: Long): Flow<List<RefillHistory>>
    @Query("SELECT * FROM refills ORDER BY dateMs") suspend fun refillList(): List<RefillHistory>
    @Query("DELETE FROM refills") suspend fun clearRefills()

    @Insert suspend fun insertRule(rule: InteractionRule)
    /**
     * A member's own rules plus the built-in ones shared by everyone (null personId). Negating
     * severity sorts the highest severity first, for example 3, 2, 1.
     */
    @Query("SELECT * FROM interaction_rules WHERE personId=:personId OR personId IS NULL ORDER BY -severity") fun rules(personId: Long): Flow<List<InteractionRule>>
    /**
     * SQLite sorts NULL before numbers in ascending order, so the shared rules (null personId)
     * come first, then each person's rules, highest severity first.
     */
    @Query("SELECT * FROM interaction_rules ORDER BY personId, -severity") suspend fun ruleList(): List<InteractionRule>
    @Query("DELETE FROM interaction_rules") suspend fun clearRules()

    /**
     * REPLACE means logging a dose that clashes with a stored key overwrites the earlier entry.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertDose(row: DoseLog)
    @Query("SELECT * FROM dose_log WHERE personId=:personId") fun doses(personId: Long): Flow<List<DoseLog>>
    @Query("SELECT * FROM dose_log") suspend fun doseList(): List<DoseLog>
    @Query("DELETE FROM dose_log") suspend fun clearDoses()

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertBackup(row: BackupLog)
    @Query("DELETE FROM backup_log") suspend fun clearBackups()

    /** Wipe every dose, schedule, refill, inventory, medication and interaction row for one person. */
    @Transaction
    suspend fun clearPersonMedications(personId: Long) {
        // Keeps the person row. Inside the transaction, a failing delete rolls back all the
        // deletes before it.
        clearDosesFor(personId); clearSchedulesFor(personId)
        clearRefillsFor(personId); clearInventoryFor(personId)
        clearMedicationsFor(personId); clearRulesFor(personId)
    }

    /** Remove every row tied to a person, then the person row itself. */
    @Transaction
    suspend fun deletePersonData(personId: Long) {
        clearDosesFor(personId); clearSchedulesFor(personId)
        clearRefillsFor(personId); clearInventoryFor(personId)
        clearMedicationsFor(personId); clearRulesFor(personId)
        // The person row goes last, after every row that refers to it.
        deletePersonRow(personId)
    }

    @Query("DELETE FROM dose_log WHERE personId=:personId") suspend fun clearDosesFor(personId: Long)
    @Query("DELETE FROM schedules WHERE personId=:personId") suspend fun clearSchedulesFor(personId: Long)
    @Query("DELETE FROM refills WHERE personId=:personId") suspend fun clearRefillsFor(personId: Long)
    @Query("DELETE FROM inventory WHERE personId=:personId") suspend fun clearInventoryFor(personId: Long)
    @Query("DELETE FROM medications WHERE personId=:personId") suspend fun clearMedicationsFor(personId: Long)
    /**
     * Matches only this person's rules; shared rules with null personId never equal a number, so
     * they survive.
     */
    @Query("DELETE FROM interaction_rules WHERE personId=:personId") suspend fun clearRulesFor(personId: Long)
    @Query("DELETE FROM people WHERE id=:id") suspend fun deletePersonRow(id: Long)

    @Query("DELETE FROM schedules WHERE id=:id") suspend fun deleteSchedule(id: Long)
    /**
     * Removes the slot on every day of the week; clearOne below limits the delete to one day.
     */
    @Query("DELETE FROM schedules WHERE medicationId=:medicationId AND slot=:slot") suspend fun deleteSlot(medicationId: Long, slot: String)
    @Query("DELETE FROM medications WHERE id=:id") suspend fun deleteMedication(id: Long)
    @Query("DELETE FROM stores WHERE id=:id") suspend fun deleteStore(id: Long)
    @Query("DELETE FROM interaction_rules WHERE id=:id") suspend fun deleteRule(id: Long)

    /** Clear a single scheduled cell. */
    @Query("DELETE FROM schedules WHERE medicationId=:medicationId AND dayOfWeek=:day AND slot=:slot")
    suspend fun clearOne(medicationId: Long, day: Int, slot: String)

    /**
     * The date is compared as text, so it must use exactly the same format as the stored
     * dateIsoUtc values.
     */
    @Query("DELETE FROM dose_log WHERE scheduleId=:scheduleId AND dateIsoUtc=:date")
    suspend fun clearDose(scheduleId: Long, date: String)

    /**
     * Returns null when no dose was logged for that schedule on that date.
     */
    @Query("SELECT * FROM dose_log WHERE scheduleId=:scheduleId AND dateIsoUtc=:date")
    suspend fun doseFor(scheduleId: Long, date: String): DoseLog?

    /** Delete every row from every table, dependent rows first. */
    @Transaction suspend fun wipeAll() {
        // Unlike replaceAll, this also empties the backup log; people are cleared last.
        clearDoses(); clearSchedules(); clearRefills(); clearInventory()
        clearMedications(); clearStores(); clearRules(); clearBackups(); clearPeople()
    }

    /** Replace all data except the backup log with the given rows, in one transaction. */
    @Transaction
    suspend fun replaceAll(
        people: List<Person>, stores: List<Store>, medications: List<Medication>,
        inventory: List<Inventory>, schedules: List<ScheduleEntity>, refills: List<RefillHistory>,
        rules: List<InteractionRule>, doses: List<DoseLog>
    ) {
        // Clears the same tables as wipeAll except backup_log. If any later insert throws, for
        // example a duplicate person key, the whole transaction rolls back and the old data stays.
        clearDoses(); clearSchedules(); clearRefills(); clearInventory()
        clearMedications(); clearStores(); clearRules(); clearPeople()
        // People, stores and medications are inserted before the inventory, schedule, refill, rule
        // and dose rows that carry their ids.
        for (p in people) insertPerson(p)
        for (s in stores) insertStore(s)
        for (m in medications) insertMedication(m)
        for (i in inventory) insertInventory(i)
        for (x in schedules) insertSchedule(x)
        for (r in refills) insertRefill(r)
        for (u in rules) insertRule(u)
        for (d in doses) insertDose(d)
    }
}
