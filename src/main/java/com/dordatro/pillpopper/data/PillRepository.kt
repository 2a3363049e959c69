/*
 * Sits between the UI and PillDao, turning form input, dose taps, CSV sheets and JSON backups into
 * DAO inserts, updates and deletes. Most reads pass straight through. Writes keep stock in step:
 * marking or undoing a taken dose and logging a refill all go through adjust, which edits the
 * medication's inventory row. Rows created for a medication get its person through ownerOf. JSON
 * import rebuilds that link from each medication's personId, because the export writes no personId
 * for stock, placements, refills or doses. seedIfEmpty must run before screens need a person, and
 * resetDevice calls it again after wiping.
 */
package com.dordatro.pillpopper.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Repository over PillDao. Per-person queries take a personId and return only
 * that person's rows.
 */
class PillRepository(private val dao: PillDao) {

    /**
     * Unlike the functions below, people and stores are read once when the repository is built and
     * take no personId, so stores here is not filtered by person.
     */
    val people = dao.people()
    fun medications(personId: Long) = dao.medications(personId)
    fun schedules(personId: Long) = dao.schedules(personId)
    fun inventory(personId: Long) = dao.inventory(personId)
    fun refills(personId: Long) = dao.refills(personId)
    fun rules(personId: Long) = dao.rules(personId)
    fun doses(personId: Long) = dao.doses(personId)
    val stores = dao.stores()

    /**
     * Ensure at least one person exists (default "Me") and seed starter
     * supplements plus built-in rules on first run.
     */
    suspend fun seedIfEmpty() {
        // This runs before the medication check, so an empty database always gets a person to own
        // the catalog.
        if (dao.personList().isEmpty()) {
            dao.insertPerson(Person(name = "Me"))
        }
        // The catalog goes to whichever person the DAO lists first, which is the just-inserted
        // "Me" when the table was empty.
        val ownerId = dao.personList().first().id

        // Any medication for any person counts as already seeded, so people added later are never
        // seeded here; savePerson seeds them instead.
        if (dao.medicationList().isNotEmpty()) return
        seedCatalog(ownerId)
        // Built-in rules are added only when the rule table is empty, so a medication-only wipe
        // does not duplicate them.
        if (dao.ruleList().isEmpty()) {
            seedBuiltinRules()
        }
    }

    /**
     * Inserts each starter for the given person and pairs it with an empty stock row: 0 units,
     * reorder at 10, label "units". That row is what adjust and saveMedication later find through
     * inventoryFor.
     */
    private suspend fun seedCatalog(personId: Long) {
        val starters = listOf(
            Medication(name = "Levothyroxine", brand = "Generic", dosage = "50 mcg", form = "Tablet", notes = "Often apart from calcium and iron.", isActive = true, personId = personId),
            Medication(name = "Vitamin D3", brand = "", dosage = "2000 IU", form = "Softgel", notes = "Fat-soluble.", isActive = true, personId = personId),
            Medication(name = "Omega-3 Fish Oil", brand = "", dosage = "1000 mg", form = "Softgel", notes = "", isActive = true, personId = personId),
            Medication(name = "Iron", brand = "Ferrous sulfate", dosage = "65 mg", form = "Tablet", notes = "", isActive = true, personId = personId),
            Medication(name = "Vitamin C", brand = "", dosage = "500 mg", form = "Tablet", notes = "", isActive = true, personId = personId),
            Medication(name = "Calcium", brand = "Carbonate", dosage = "600 mg", form = "Tablet", notes = "", isActive = true, personId = personId),
            Medication(name = "Magnesium", brand = "Glycinate", dosage = "200 mg", form = "Capsule", notes = "", isActive = true, personId = personId),
            Medication(name = "Melatonin", brand = "", dosage = "3 mg", form = "Tablet", notes = "", isActive = true, personId = personId),
            Medication(name = "Vitamin B12", brand = "", dosage = "1000 mcg", form = "Tablet", notes = "", isActive = true, personId = personId),
            Medication(name = "Multivitamin", brand = "", dosage = "1 tablet", form = "Tablet", notes = "", isActive = true, personId = personId),
            Medication(name = "Probiotic", brand = "", dosage = "1 capsule", form = "Capsule", notes = "", isActive = true, personId = personId),
            Medication(name = "Acetaminophen", brand = "", dosage = "500 mg", form = "Tablet", notes = "", isActive = true, personId = personId),
            Medication(name = "Omeprazole", brand = "", dosage = "20 mg", form = "Capsule", notes = "", isActive = true, personId = personId),
            Medication(name = "Lisinopril", brand = "Generic", dosage = "10 mg", form = "Tablet", notes = "", isActive = true, personId = personId),
            Medication(name = "Atorvastatin", brand = "Generic", dosage = "20 mg", form = "Tablet", notes = "", isActive = true, personId = personId),
            Medication(name = "Aspirin", brand = "Low dose", dosage = "81 mg", form = "Tablet", notes = "", isActive = true, personId = personId),
            Medication(name = "Ibuprofen", brand = "", dosage = "200 mg", form = "Tablet", notes = "", isActive = true, personId = personId)
        )
        for (m in starters) {
            // The generated id links the new stock row to the medication just inserted.
            val id = dao.insertMedication(m)
            dao.insertInventory(Inventory(medicationId = id, currentQty = 0.0, reorderThresh = 10.0, unitLabel = "units", personId = personId))
        }
    }

    /** Built-in interaction rules shared by everyone (no personId). */
    private suspend fun seedBuiltinRules() {
        // Keys are lowercase names, and the third value is the rule type, either "conflict" or
        // "synergy". All are stored with a null personId, which marks them as shared.
        val rules = listOf(
            Triple("calcium", "iron", "conflict") to "Calcium taken with iron can reduce iron absorption.",
            Triple("calcium", "levothyroxine", "conflict") to "Calcium can reduce levothyroxine absorption.",
            Triple("iron", "levothyroxine", "conflict") to "Iron can reduce levothyroxine absorption.",
            Triple("vitamin d", "omega-3", "synergy") to "Vitamin D is fat-soluble and is often taken with fats such as omega-3.",
            Triple("vitamin c", "iron", "synergy") to "Vitamin C can help the body absorb some forms of iron.",
            Triple("calcium", "vitamin d", "synergy") to "Vitamin D helps the body absorb calcium.",
            Triple("magnesium", "vitamin d", "synergy") to "Magnesium and vitamin D are often paired for bone and muscle support.",
            Triple("ibuprofen", "aspirin", "conflict") to "Ibuprofen with aspirin can raise bleeding risk. Ask a pharmacist.",
            Triple("omeprazole", "vitamin b12", "conflict") to "Long-term acid reducers are associated with lower vitamin B12 absorption in some people.",
            Triple("omeprazole", "magnesium", "conflict") to "Long-term acid reducers are associated with lower magnesium in some people.",
            Triple("omeprazole", "iron", "conflict") to "Less stomach acid can make some iron supplements harder to absorb."
        )
        for ((names, summary) in rules) {
            val (a, b, t) = names
            dao.insertRule(InteractionRule(medAKey = a, medBKey = b, type = t, summary = summary, personId = null))
        }
    }

    // People
    suspend fun savePerson(
        existing: Person?,
        name: String,
        dateOfBirth: String,
        height: String,
        weight: String,
        allergies: String,
        notes: String,
        caregiverName: String,
        caregiverPhone: String,
        caregiverEmail: String,
        muted: Boolean
    ): Long {
        // For a new person the base carries only the name, and copy then fills every profile
        // field, so both paths end with the same values. A blank name is stored as "Unnamed".
        val base = existing ?: Person(name = name)
        val p = base.copy(
            name = name.ifBlank { "Unnamed" },
            dateOfBirth = dateOfBirth,
            height = height,
            weight = weight,
            allergies = allergies,
            notes = notes,
            caregiverName = caregiverName,
            caregiverPhone = caregiverPhone,
            caregiverEmail = caregiverEmail,
            notificationsMuted = muted
        )
        // A new person gets their own starter catalog with stock rows, since seedIfEmpty only
        // seeds the first person. An edit keeps the id and returns it.
        return if (existing == null) {
            val id = dao.insertPerson(p)
            seedCatalog(id)
            id
        } else {
            dao.updatePerson(p)
            existing.id
        }
    }

    suspend fun peopleNow(): List<Person> = dao.personList()

    /** Returns the id of the person to switch to after deleting, or null if blocked. */
    suspend fun deletePerson(id: Long): Long? {
        // Deleting is refused with null when fewer than two people exist or the id is unknown, so
        // this method never removes the last person.
        val all = dao.personList()
        if (all.size < 2) return null
        if (all.none { it.id == id }) return null
        dao.deletePersonData(id)
        // After deletePersonData the caller switches to the first person the DAO now lists.
        return dao.personList().firstOrNull()?.id
    }

    // Medications
    suspend fun saveMedication(
        existing: Medication?,
        name: String,
        brand: String,
        dosage: String,
        form: String,
        notes: String,
        isActive: Boolean,
        storeId: Long?,
        qty: Double,
        thresh: Double,
        unit: String,
        personId: Long
    ) {
        // A blank unit label becomes "units", the same label the catalog seed and CSV import use.
        val unitClean = unit.ifBlank { "units" }
        // A new medication gets a stock row straight away, filled with the form's quantities.
        if (existing == null) {
            val id = dao.insertMedication(
                Medication(name = name, brand = brand, dosage = dosage, form = form, notes = notes,
                    isActive = isActive, storeId = storeId, personId = personId)
            )
            dao.insertInventory(Inventory(medicationId = id, currentQty = qty, reorderThresh = thresh, unitLabel = unitClean, personId = personId))
        } else {
            // copy keeps the medication's id and personId, so the personId argument only matters
            // for new rows.
            dao.updateMedication(existing.copy(name = name, brand = brand, dosage = dosage,
                form = form, notes = notes, isActive = isActive, storeId = storeId))
            // A medication can lack a stock row here. In that case one is created under the
            // medication's own person instead of being skipped.
            val inv = dao.inventoryFor(existing.id)
            if (inv == null) {
                dao.insertInventory(Inventory(medicationId = existing.id, currentQty = qty, reorderThresh = thresh, unitLabel = unitClean, personId = existing.personId))
            } else {
                dao.updateInventory(inv.copy(currentQty = qty, reorderThresh = thresh, unitLabel = unitClean))
            }
        }
    }

    suspend fun setActive(med: Medication, active: Boolean) {
        dao.updateMedication(med.copy(isActive = active))
    }

    suspend fun deleteMedication(id: Long) {
        dao.deleteMedication(id)
    }

    /** Build the CSV text for this person's inventory sheet. */
    suspend fun exportMedsCsv(personId: Long): String {
        // Stock and stores are loaded for all people and indexed by id. Only this person's
        // medications become rows, sorted by name ignoring case.
        val invByMed = dao.inventoryList().associateBy { it.medicationId }
        val storeById = dao.storeList().associateBy { it.id }
        val meds = dao.medicationList().filter { it.personId == personId }.sortedBy { it.name.lowercase() }
        // A medication without a stock row exports 0 on hand, reorder at 10 and unit "units",
        // matching the seed defaults. An unset or unknown store becomes an empty cell.
        val rows = meds.map { m ->
            val inv = invByMed[m.id]
            MedCsvRow(
                name = m.name,
                brand = m.brand,
                dosage = m.dosage,
                form = m.form,
                notes = m.notes,
                active = m.isActive,
                store = m.storeId?.let { storeById[it]?.name }.orEmpty(),
                onHand = inv?.currentQty ?: 0.0,
                reorderAt = inv?.reorderThresh ?: 10.0,
                unit = inv?.unitLabel ?: "units"
            )
        }
        return MedsCsv.write(rows)
    }

    /**
     * Import a CSV sheet. replace clears this person's medications first.
     * Otherwise it merges and skips any row whose name already exists. Store names
     * match against the stores by name, and an unknown store is left blank.
     * Returns a plain summary.
     */
    suspend fun importMedsCsv(personId: Long, csv: String, replace: Boolean): String {
        // Parsing happens before anything is cleared, so a sheet with no rows throws and the
        // replace path never deletes data.
        val parsed = MedsCsv.parse(csv)
        if (parsed.isEmpty()) throw IllegalStateException("The file has headers but no medications.")

        // Replace clears only this person's medications and leaves other people's intact.
        if (replace) dao.clearPersonMedications(personId)

        // The duplicate key is the trimmed, lowercased name. The set is read after any clear, so
        // in replace mode it mostly catches repeats within the file itself.
        val existing = dao.medicationList().filter { it.personId == personId }
            .map { it.name.trim().lowercase() }.toMutableSet()
        // All stores are candidates here, whichever person they were saved under.
        val stores = dao.storeList()

        var added = 0
        var skippedDuplicates = 0
        parsed.forEach { row ->
            val key = row.name.trim().lowercase()
            // Rows with a blank name are counted as duplicates. Adding each new key makes a later
            // row with the same name skip. Example: merging rows "Iron", " iron " and "Zinc" into
            // a box that already has "Iron" adds 1 and skips 2.
            if (key.isEmpty() || key in existing) { skippedDuplicates++; return@forEach }
            existing.add(key)

            // A store cell matches the first store whose trimmed name equals the cell ignoring
            // case. No match leaves storeId null rather than creating a store.
            val storeId = row.store.trim().takeIf { it.isNotEmpty() }
                ?.let { wanted -> stores.firstOrNull { s -> s.name.trim().equals(wanted, ignoreCase = true) }?.id }

            // Text fields are trimmed, and a blank form becomes "Tablet".
            val medId = dao.insertMedication(
                Medication(
                    name = row.name.trim(),
                    brand = row.brand.trim(),
                    dosage = row.dosage.trim(),
                    form = row.form.ifBlank { "Tablet" },
                    notes = row.notes.trim(),
                    isActive = row.active,
                    storeId = storeId,
                    personId = personId
                )
            )
            // Negative quantities from the sheet are raised to 0, and a blank unit becomes
            // "units".
            dao.insertInventory(
                Inventory(
                    medicationId = medId,
                    currentQty = row.onHand.coerceAtLeast(0.0),
                    reorderThresh = row.reorderAt.coerceAtLeast(0.0),
                    unitLabel = row.unit.ifBlank { "units" },
                    personId = personId
                )
            )
            added++
        }
        return if (replace) "Replaced this box. Added $added. Skipped $skippedDuplicates duplicate names in the file."
        else "Merged. Added $added. Skipped $skippedDuplicates matching names."
    }

    // Schedule
    suspend fun placeEveryDay(medicationId: Long, slot: String, units: Double) {
        // Every existing day for this medication and slot is removed before days 0 through 6 are
        // inserted, so calling again replaces the week rather than doubling it.
        dao.deleteSlot(medicationId, slot)
        // ownerOf scans all medications and falls back to person 1 when the id is not found.
        val owner = ownerOf(medicationId)
        repeat(7) { day -> dao.insertSchedule(ScheduleEntity(medicationId = medicationId, dayOfWeek = day, timeSlot = slot, units = units, personId = owner)) }
    }

    suspend fun placeOne(medicationId: Long, day: Int, slot: String, units: Double) {
        // Only that one day and slot is cleared first, so placements on other days stay.
        dao.clearOne(medicationId, day, slot)
        dao.insertSchedule(ScheduleEntity(medicationId = medicationId, dayOfWeek = day, timeSlot = slot, units = units, personId = ownerOf(medicationId)))
    }

    /** The person a medication belongs to; rows made for it go to the same person. */
    private suspend fun ownerOf(medicationId: Long): Long =
        dao.medicationList().firstOrNull { it.id == medicationId }?.personId ?: 1L

    suspend fun removePlacement(id: Long) {
        dao.deleteSchedule(id)
    }

    suspend fun markDose(schedule: ScheduleEntity, date: String, status: String) {
        // Stock moves only when the status crosses "taken". Leaving taken gives back the units the
        // old log recorded, entering taken removes the schedule's current units, and taken to
        // taken changes nothing. Example: stock 30 and units 1; taken gives 29, skipped gives 30,
        // taken again gives 29.
        val prev = dao.doseFor(schedule.id, date)
        if (prev?.status == "taken" && status != "taken") adjust(schedule.medicationId, +prev.units)
        if (prev?.status != "taken" && status == "taken") adjust(schedule.medicationId, -schedule.units)
        // The old log is cleared before the new one is written, so this method leaves one log per
        // schedule and date, stamped with the current time.
        dao.clearDose(schedule.id, date)
        dao.insertDose(DoseLog(scheduleId = schedule.id, medicationId = schedule.medicationId,
            date = date, timeSlot = schedule.timeSlot, status = status, units = schedule.units,
            at = System.currentTimeMillis(), personId = schedule.personId))
    }

    suspend fun undoDose(scheduleId: Long, date: String) {
        // With no log there is nothing to undo. A taken log returns its recorded units to stock
        // before the log is removed.
        val prev = dao.doseFor(scheduleId, date) ?: return
        if (prev.status == "taken") adjust(prev.medicationId, +prev.units)
        dao.clearDose(scheduleId, date)
    }

    private suspend fun adjust(medicationId: Long, delta: Double) {
        // With no stock row nothing changes. The result never goes below 0: 0.5 on hand minus 1
        // stores 0.0.
        val inv = dao.inventoryFor(medicationId) ?: return
        dao.updateInventory(inv.copy(currentQty = (inv.currentQty + delta).coerceAtLeast(0.0)))
    }

    // Refills
    suspend fun refill(medicationId: Long, qty: Double, storeId: Long?, date: String, note: String) {
        // The refill is logged under the medication's owner and then added to stock, so history
        // and the on-hand count move together.
        dao.insertRefill(RefillHistory(medicationId = medicationId, refillQty = qty, refillDate = date,
            note = note, storeId = storeId, personId = ownerOf(medicationId)))
        adjust(medicationId, +qty)
    }

    // Stores
    suspend fun saveStore(existing: Store?, name: String, address: String, phone: String, website: String, link: String, personId: Long) {
        // An edit keeps the store's original personId; the personId argument is used only when
        // creating.
        if (existing == null) dao.insertStore(Store(name = name, address = address, phone = phone, websiteUrl = website, purchaseLink = link, personId = personId))
        else dao.updateStore(existing.copy(name = name, address = address, phone = phone, websiteUrl = website, purchaseLink = link))
    }

    suspend fun deleteStore(id: Long) {
        dao.deleteStore(id)
    }

    // Interactions
    suspend fun saveRule(nameA: String, nameB: String, type: String, summary: String, personId: Long) {
        // The rule is dropped without notice when a name or the summary is blank, or when both
        // names are equal ignoring case. Names are stored as typed, not lowercased like the
        // built-in keys.
        if (nameA.isNotBlank() && nameB.isNotBlank() && !nameA.equals(nameB, ignoreCase = true) && summary.isNotBlank()) {
            dao.insertRule(InteractionRule(medAKey = nameA, medBKey = nameB, type = type, summary = summary, personId = personId))
        }
    }

    suspend fun deleteRule(id: Long) {
        dao.deleteRule(id)
    }

    /** Demo sample: sets stock for each listed med and places it in one slot every day. */
    suspend fun loadSample(meds: List<Medication>) {
        // Each entry maps a medication name to its slot and on-hand quantity.
        val plan = listOf(
            "Levothyroxine" to ("morning" to 45.0),
            "Vitamin D3" to ("breakfast" to 90.0),
            "Omega-3 Fish Oil" to ("breakfast" to 60.0),
            "Iron" to ("lunch" to 40.0),
            "Vitamin C" to ("lunch" to 40.0),
            "Calcium" to ("lunch" to 50.0),
            "Magnesium" to ("evening" to 36.0),
            "Melatonin" to ("evening" to 6.0)
        )
        for ((name, spec) in plan) {
            // Names must match exactly; a plan entry with no matching medication is skipped.
            val m = meds.firstOrNull { it.name == name } ?: continue
            val inv = dao.inventoryFor(m.id)
            // Melatonin reorders at 7 and everything else at 14. Without a stock row the quantity
            // stays as it is, but the medication is still placed.
            if (inv != null) dao.updateInventory(inv.copy(currentQty = spec.second, reorderThresh = if (name == "Melatonin") 7.0 else 14.0))
            // One unit goes in every day, replacing any earlier placements in that slot.
            placeEveryDay(m.id, spec.first, 1.0)
        }
    }

    /** Clear the grid and logs for this person only. Medications/stock untouched. */
    suspend fun clearOrganizer(personId: Long) {
        // Only placements and dose logs are removed. Stock is not touched, so units taken earlier
        // stay deducted.
        dao.clearSchedulesFor(personId)
        dao.clearDosesFor(personId)
    }

    suspend fun noteBackup(uri: String, status: String, encrypted: Boolean) {
        // Records the backup attempt with the current time; the leading 0L is passed as the id.
        dao.insertBackup(BackupLog(0L, System.currentTimeMillis(), uri, status, encrypted))
    }

    /** Permanently delete all data on this phone, then re-seed a fresh profile. */
    suspend fun resetDevice() {
        // seedIfEmpty then finds empty tables and adds "Me", the starter catalog and the built-in
        // rules.
        dao.wipeAll()
        seedIfEmpty()
    }

    /** JSON export of every table, keyed by Android ids. Each medication and store
     *  carries personId; a rule's personId may be null. */
    suspend fun exportJson(): String {
        // Each table becomes an array under its own key. Nullable store and person links are
        // written as JSON null so the importers' isNull checks see them. Stock, placement, refill
        // and dose rows carry no personId; import derives it from the medication.
        val root = JSONObject()

        val meds = JSONArray()
        for (m in dao.medicationList()) {
            meds.put(JSONObject().put("id", m.id).put("name", m.name).put("brand", m.brand)
                .put("dosage", m.dosage).put("form", m.form).put("notes", m.notes)
                .put("isActive", m.isActive).put("storeId", m.storeId ?: JSONObject.NULL)
                .put("personId", m.personId))
        }
        root.put("medications", meds)

        val inv = JSONArray()
        for (i in dao.inventoryList()) {
            inv.put(JSONObject().put("id", i.id).put("medicationId", i.medicationId)
                .put("currentQty", i.currentQty).put("reorderThresh", i.reorderThresh)
                .put("unitLabel", i.unitLabel))
        }
        root.put("inventory", inv)

        val sched = JSONArray()
        for (s in dao.scheduleList()) {
            sched.put(JSONObject().put("id", s.id).put("medicationId", s.medicationId)
                .put("dayOfWeek", s.dayOfWeek).put("timeSlot", s.timeSlot).put("units", s.units))
        }
        root.put("schedules", sched)

        val stores = JSONArray()
        for (st in dao.storeList()) {
            stores.put(JSONObject().put("id", st.id).put("name", st.name).put("address", st.address)
                .put("phone", st.phone).put("websiteUrl", st.websiteUrl)
                .put("purchaseLink", st.purchaseLink).put("personId", st.personId))
        }
        root.put("stores", stores)

        val refills = JSONArray()
        for (r in dao.refillList()) {
            refills.put(JSONObject().put("id", r.id).put("medicationId", r.medicationId)
                .put("storeId", r.storeId ?: JSONObject.NULL)
                .put("refillQty", r.refillQty).put("refillDate", r.refillDate).put("note", r.note))
        }
        root.put("refills", refills)

        val rules = JSONArray()
        for (ru in dao.ruleList()) {
            rules.put(JSONObject().put("id", ru.id).put("medAKey", ru.medAKey)
                .put("medBKey", ru.medBKey).put("type", ru.type).put("summary", ru.summary)
                .put("personId", ru.personId ?: JSONObject.NULL))
        }
        root.put("rules", rules)

        val doses = JSONArray()
        for (d in dao.doseList()) {
            doses.put(JSONObject().put("id", d.id).put("scheduleId", d.scheduleId)
                .put("medicationId", d.medicationId).put("date", d.date).put("timeSlot", d.timeSlot)
                .put("status", d.status).put("units", d.units).put("at", d.at))
        }
        root.put("doses", doses)

        val people = JSONArray()
        for (p in dao.personList()) {
            people.put(JSONObject().put("id", p.id).put("name", p.name)
                .put("dateOfBirth", p.dateOfBirth).put("height", p.height).put("weight", p.weight)
                .put("allergies", p.allergies).put("notes", p.notes)
                .put("caregiverName", p.caregiverName).put("caregiverPhone", p.caregiverPhone)
                .put("caregiverEmail", p.caregiverEmail)
                .put("notificationsMuted", p.notificationsMuted))
        }
        root.put("people", people)

        // A platform marker is written beside the tables; importJson does not read it.
        root.put("platform", "android")
        return root.toString()
    }

    /** Replace all data with an exported JSON. Missing optional tables import empty.
     *  Rows whose medication (or schedule) is not imported are dropped. Returns the
     *  imported medication count. */
    suspend fun importJson(payload: String): Int {
        // Every step before replaceAll only reads and filters. A malformed payload, a missing
        // medication list or no usable medications therefore throws before any stored data
        // changes.
        val root = JSONObject(payload)
        val array = root.optJSONArray("medications") ?: throw IllegalStateException("This file has no medication list.")

        // People are read first because every other reader needs their ids. readPeople never
        // returns an empty list, so first() always succeeds and gives the fallback owner.
        val people = readPeople(root.optJSONArray("people"))
        val personIds = people.map { it.id }.toSet()
        val defaultPerson = people.first().id

        // Stores come next so that medications and refills can drop links to stores that were not
        // imported.
        val stores = readStores(root.optJSONArray("stores"), personIds, defaultPerson)
        val storeIds = stores.map { it.id }.toSet()

        val meds = readMeds(array, storeIds, personIds, defaultPerson)
        // Only medications with a nonzero id and a non-blank name count here.
        if (meds.isEmpty()) throw IllegalStateException("No Android medication records. Nothing was replaced.")
        val medIds = meds.map { it.id }.toSet()

        // Stock, placements, refills and doses belong to their medication's person.
        val owner = meds.associate { it.id to it.personId }
        // Child rows are kept only if their medication was imported, which is why getValue cannot
        // miss. Each child takes its medication's personId.
        val invs = readInventory(root.optJSONArray("inventory"), medIds).map { it.copy(personId = owner.getValue(it.medicationId)) }
        val schedules = readSchedules(root.optJSONArray("schedules"), medIds).map { it.copy(personId = owner.getValue(it.medicationId)) }
        // Schedule ids are collected so that doses whose placement was dropped are dropped too.
        val scheduleIds = schedules.map { it.id }.toSet()
        val refills = readRefills(root.optJSONArray("refills"), medIds, storeIds).map { it.copy(personId = owner.getValue(it.medicationId)) }
        // Rules that point to an unknown person become shared rules with a null personId.
        val rules = readRules(root.optJSONArray("rules"), personIds)
        val doses = readDoses(root.optJSONArray("doses"), medIds, scheduleIds).map { it.copy(personId = owner.getValue(it.medicationId)) }

        // All eight lists go to the DAO in a single call.
        dao.replaceAll(
            people, stores, meds, invs, schedules, refills, rules, doses
        )
        return meds.size
    }

    // Readers: rows without a usable id, name or parent are dropped; unknown
    // person or store references fall back or are cleared.

    private fun readPeople(array: JSONArray?): List<Person> {
        // When no person is usable, one "Me" with id 1 stands in.
        val fallback = Person(id = 1, name = "Me")
        if (array == null || array.length() == 0) return listOf(fallback)
        val out = ArrayList<Person>()
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            // optLong gives 0 for a missing id, so rows without an id or a name are skipped.
            val id = o.optLong("id")
            val name = o.optString("name").trim()
            if (id == 0L || name.isEmpty()) continue
            out.add(
                Person(
                    id = id,
                    name = name,
                    dateOfBirth = o.optString("dateOfBirth"),
                    height = o.optString("height"),
                    weight = o.optString("weight"),
                    allergies = o.optString("allergies"),
                    notes = o.optString("notes"),
                    caregiverName = o.optString("caregiverName"),
                    caregiverPhone = o.optString("caregiverPhone"),
                    caregiverEmail = o.optString("caregiverEmail"),
                    notificationsMuted = o.optBoolean("notificationsMuted")
                )
            )
        }
        return out.ifEmpty { listOf(fallback) }
    }

    private fun readStores(array: JSONArray?, personIds: Set<Long>, fallback: Long): List<Store> {
        // A missing stores array imports no stores.
        if (array == null) return emptyList()
        val raw = ArrayList<Store>()
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            // A missing, null or unknown personId moves the store to the fallback person.
            val personId = if (o.has("personId") && !o.isNull("personId")) o.optLong("personId") else 0L
            raw.add(
                Store(
                    id = o.optLong("id"),
                    name = o.optString("name"),
                    address = o.optString("address"),
                    phone = o.optString("phone"),
                    websiteUrl = o.optString("websiteUrl"),
                    purchaseLink = o.optString("purchaseLink"),
                    personId = if (personId in personIds) personId else fallback
                )
            )
        }
        // Filtering happens after building and drops stores with a blank name or a zero id.
        return raw.filter { it.name.isNotBlank() && it.id != 0L }
    }

    private fun readMeds(array: JSONArray, storeIds: Set<Long>, personIds: Set<Long>, fallback: Long): List<Medication> {
        val out = ArrayList<Medication>()
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            // org.json's isNull is also true for a missing key, so absent, null and 0 storeIds all
            // become null. An id that is not among the imported stores is cleared as well.
            val storeId: Long? = if (o.isNull("storeId")) null else o.optLong("storeId").takeIf { it != 0L }
            // A missing, null or unknown personId moves the medication to the fallback person.
            val personId = if (o.has("personId") && !o.isNull("personId")) o.optLong("personId") else 0L
            out.add(
                Medication(
                    id = o.optLong("id"),
                    name = o.optString("name").trim(),
                    brand = o.optString("brand"),
                    dosage = o.optString("dosage"),
                    form = o.optString("form").ifBlank { "Tablet" },
                    notes = o.optString("notes"),
                    isActive = o.optBoolean("isActive", true),
                    storeId = storeId?.takeIf { it in storeIds },
                    personId = if (personId in personIds) personId else fallback
                )
            )
        }
        // Blank-named or zero-id medications are dropped after building. form defaults to "Tablet"
        // and isActive to true.
        return out.filter { it.name.isNotBlank() && it.id != 0L }
    }

    private fun readInventory(array: JSONArray?, medIds: Set<Long>): List<Inventory> {
        if (array == null) return emptyList()
        val out = ArrayList<Inventory>()
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            // Only rows whose medication was imported are kept, and a zero id is not filtered
            // here. reorderThresh defaults to 10, and a blank unit becomes "units".
            val medId = o.optLong("medicationId")
            if (medId !in medIds) continue
            out.add(
                Inventory(
                    id = o.optLong("id"),
                    medicationId = medId,
                    currentQty = o.optDouble("currentQty"),
                    reorderThresh = o.optDouble("reorderThresh", 10.0),
                    unitLabel = o.optString("unitLabel").ifBlank { "units" }
                )
            )
        }
        return out
    }

    private fun readSchedules(array: JSONArray?, medIds: Set<Long>): List<ScheduleEntity> {
        if (array == null) return emptyList()
        val out = ArrayList<ScheduleEntity>()
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            val medId = o.optLong("medicationId")
            val id = o.optLong("id")
            // A placement needs a known medication and a nonzero id, because doses are matched to
            // it by that id. Day defaults to 0 and units to 1.
            if (medId !in medIds || id == 0L) continue
            out.add(
                ScheduleEntity(
                    id = id,
                    medicationId = medId,
                    dayOfWeek = o.optInt("dayOfWeek"),
                    timeSlot = o.optString("timeSlot"),
                    units = o.optDouble("units", 1.0)
                )
            )
        }
        return out
    }

    private fun readRefills(array: JSONArray?, medIds: Set<Long>, storeIds: Set<Long>): List<RefillHistory> {
        if (array == null) return emptyList()
        val out = ArrayList<RefillHistory>()
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            val medId = o.optLong("medicationId")
            if (medId !in medIds) continue
            // Store ids outside the imported set become null, including 0, since no imported store
            // has that id.
            val storeId: Long? = if (o.isNull("storeId")) null else o.optLong("storeId").takeIf { it in storeIds }
            out.add(
                RefillHistory(
                    id = o.optLong("id"),
                    medicationId = medId,
                    storeId = storeId,
                    refillQty = o.optDouble("refillQty"),
                    refillDate = o.optString("refillDate"),
                    note = o.optString("note")
                )
            )
        }
        return out
    }

    private fun readRules(array: JSONArray?, personIds: Set<Long>): List<InteractionRule> {
        if (array == null) return emptyList()
        val out = ArrayList<InteractionRule>()
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            val summary = o.optString("summary")
            // Rules without a summary are skipped, and a blank type becomes "conflict".
            if (summary.isBlank()) continue
            // A missing or null personId reads as 0, which is never an imported person id, so it
            // becomes a shared rule.
            val personId = if (o.has("personId") && !o.isNull("personId")) o.optLong("personId") else 0L
            out.add(
                InteractionRule(
                    id = o.optLong("id"),
                    medAKey = o.optString("medAKey"),
                    medBKey = o.optString("medBKey"),
                    type = o.optString("type").ifBlank { "conflict" },
                    summary = summary,
                    personId = if (personId in personIds) personId else null
                )
            )
        }
        return out
    }

    private fun readDoses(array: JSONArray?, medIds: Set<Long>, scheduleIds: Set<Long>): List<DoseLog> {
        if (array == null) return emptyList()
        val out = ArrayList<DoseLog>()
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            val medId = o.optLong("medicationId")
            val scheduleId = o.optLong("scheduleId")
            // A log is kept only when both its medication and its placement were imported. Units
            // default to 1.
            if (medId !in medIds || scheduleId !in scheduleIds) continue
            out.add(
                DoseLog(
                    id = o.optLong("id"),
                    scheduleId = scheduleId,
                    medicationId = medId,
                    date = o.optString("date"),
                    timeSlot = o.optString("timeSlot"),
                    status = o.optString("status"),
                    units = o.optDouble("units", 1.0),
                    at = o.optLong("at")
                )
            )
        }
        return out
    }
}
