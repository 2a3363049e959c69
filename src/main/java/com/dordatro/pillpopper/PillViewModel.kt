/*
 * Exposes one household member's data and settings to the UI as StateFlows, combining Room queries
 * from PillRepository with values kept in SharedPreferences. The personId flow drives everything:
 * the member-scoped lists switch queries through flatMapLatest, while the per-member preference
 * flows are reloaded by hand in selectPerson and resetDevice. Preference keys carry the member id,
 * and unsuffixed global keys act as fallbacks. Changes that affect alarm timing or muting end with
 * DoseAlarmScheduler.rescheduleAll. Database writes run in viewModelScope coroutines, so callers
 * return before the write completes.
 */
package com.dordatro.pillpopper

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dordatro.pillpopper.alarm.DoseAlarmScheduler
import com.dordatro.pillpopper.data.AppDatabase
import com.dordatro.pillpopper.data.DoseLog
import com.dordatro.pillpopper.data.InteractionRule
import com.dordatro.pillpopper.data.Inventory
import com.dordatro.pillpopper.data.Medication
import com.dordatro.pillpopper.data.Person
import com.dordatro.pillpopper.data.PillRepository
import com.dordatro.pillpopper.data.RefillHistory
import com.dordatro.pillpopper.data.ScheduleEntity
import com.dordatro.pillpopper.data.Store
import com.dordatro.pillpopper.domain.SLOTS
import com.dordatro.pillpopper.exportJson as writeBackupJson
import com.dordatro.pillpopper.exportMedsCsv as writeMedsCsv
import com.dordatro.pillpopper.importMedsCsv as readMedsCsv
import com.dordatro.pillpopper.restoreJson as readBackupJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Holds screen state for the selected household member. */
class PillViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Both fields are internal, so other code in the same module can reach the repository and
     * preferences.
     */
    internal val repo = PillRepository(AppDatabase.get(app).pill())
    internal val prefs = app.getSharedPreferences("pill_popper", Context.MODE_PRIVATE)

    /**
     * Starts from the persisted "person" id, defaulting to 1. Only selectPerson and resetDevice
     * change it afterwards.
     */
    internal val personId = MutableStateFlow(prefs.getLong("person", 1L))

    /**
     * WhileSubscribed(5000) keeps the upstream query alive for five seconds after the last
     * collector leaves, so a brief resubscribe does not restart it. Readers see emptyList until
     * the first emission.
     */
    val people: StateFlow<List<Person>> = repo.people.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val activePersonId: StateFlow<Long> = personId.asStateFlow()
    /**
     * flatMapLatest cancels the previous member's query whenever personId changes, so these lists
     * never mix rows from two members.
     */
    val medications: StateFlow<List<Medication>> = personId.flatMapLatest { repo.medications(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val schedules: StateFlow<List<ScheduleEntity>> = personId.flatMapLatest { repo.schedules(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val inventory: StateFlow<List<Inventory>> = personId.flatMapLatest { repo.inventory(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Stores and people are not switched by personId.
     */
    val stores: StateFlow<List<Store>> = repo.stores.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val refills: StateFlow<List<RefillHistory>> = personId.flatMapLatest { repo.refills(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val rules: StateFlow<List<InteractionRule>> = personId.flatMapLatest { repo.rules(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val doses: StateFlow<List<DoseLog>> = personId.flatMapLatest { repo.doses(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * These initial values are read from preferences at construction, using the personId that was
     * loaded above. Declaration order matters, because prefs and personId must already be set.
     */
    private val _theme = MutableStateFlow(initialTheme())
    val themeMode = _theme.asStateFlow()
    private val _accepted = MutableStateFlow(prefs.getBoolean("disclaimer", false))
    val accepted = _accepted.asStateFlow()
    private val _profile = MutableStateFlow(prefs.getString("profile", "") ?: "")
    val profile = _profile.asStateFlow()
    /**
     * The sample, slot and reminder flows do not follow personId on their own. selectPerson must
     * refresh them.
     */
    private val _sample = MutableStateFlow(sampleFor(personId.value))
    val sampleLoaded = _sample.asStateFlow()
    private val _slots = MutableStateFlow(readSlots(personId.value))
    val slotTimes = _slots.asStateFlow()
    private val _reminders = MutableStateFlow(remindersFor(personId.value))
    val reminders = _reminders.asStateFlow()
    private val _lastExport = MutableStateFlow(prefs.getLong("lastExport", 0L))
    val lastExportAt = _lastExport.asStateFlow()

    init {
        // Seeding runs asynchronously, and the query flows emit once its rows exist.
        viewModelScope.launch { repo.seedIfEmpty() }
    }

    // Theme preference, honouring the older dark toggle if present.
    private fun initialTheme(): String {
        // An explicit theme string wins. Otherwise the boolean "dark" maps to "dark" or "system".
        prefs.getString("theme", null)?.let { return it }
        return if (prefs.getBoolean("dark", false)) "dark" else "system"
    }

    // Slot times are stored per member; member 1 falls back to the old global keys.
    // Default times line up with SLOTS by position.
    private fun readSlots(owner: Long): Map<String, String> {
        // Indexing by position assumes this list has an entry for every slot in SLOTS.
        val defaults = listOf("06:30", "08:00", "10:00", "12:30", "15:00", "18:30", "21:00")
        return SLOTS.mapIndexed { index, slot ->
            val parts = defaults[index].split(":")
            val oldHour = "hour_" + slot.id
            val oldMin = "minute_" + slot.id
            val ownHour = "hour_${owner}_${slot.id}"
            val ownMin = "minute_${owner}_${slot.id}"
            // Precedence is the member's own key, then the unsuffixed key for member 1 only, then
            // the default. For example, member 2 with no own key gets the default hour, while
            // member 1 with "hour_<slot>" set to 7 gets 7.
            val h = when {
                prefs.contains(ownHour) -> prefs.getInt(ownHour, parts[0].toInt())
                owner == 1L -> prefs.getInt(oldHour, parts[0].toInt())
                else -> parts[0].toInt()
            }
            val m = when {
                prefs.contains(ownMin) -> prefs.getInt(ownMin, parts[1].toInt())
                owner == 1L -> prefs.getInt(oldMin, parts[1].toInt())
                else -> parts[1].toInt()
            }
            // Zero-pads both parts, so hour 7 and minute 5 become "07:05".
            slot.id to "%02d:%02d".format(h, m)
        }.toMap()
    }

    private fun sampleFor(owner: Long): Boolean {
        val key = "sample_$owner"
        // Only member 1 inherits the global "sample" flag. Every other member without its own key
        // reads false.
        return if (prefs.contains(key)) prefs.getBoolean(key, false)
        else owner == 1L && prefs.getBoolean("sample", false)
    }

    private fun remindersFor(owner: Long): Boolean {
        val key = "reminders_$owner"
        // Unlike the sample flag, any member without its own key inherits the global "reminders"
        // value, which defaults to true.
        return if (prefs.contains(key)) prefs.getBoolean(key, true)
        else prefs.getBoolean("reminders", true)
    }

    /** Makes this member the active one and reloads its own timings. */
    fun selectPerson(id: Long) {
        // Reselecting the active member does nothing, which skips the preference write and the
        // alarm rescheduling.
        if (id == personId.value) return
        // Setting personId is what switches all the flatMapLatest lists to the new member.
        personId.value = id
        prefs.edit().putLong("person", id).apply()
        _slots.value = readSlots(id)
        _sample.value = sampleFor(id)
        _reminders.value = remindersFor(id)
        // Alarms are rebuilt for the newly active member's slot times and settings.
        DoseAlarmScheduler.rescheduleAll(getApplication())
    }

    fun savePerson(
        existing: Person?, name: String, dateOfBirth: String, height: String,
        weight: String, allergies: String, notes: String,
        caregiverName: String, caregiverPhone: String, caregiverEmail: String,
        muted: Boolean,
    ) {
        viewModelScope.launch {
            // Text fields are trimmed before saving. The repository returns the member's id, which
            // is used for the preference key and the selection check below.
            val id = repo.savePerson(
                existing, name.trim(), dateOfBirth.trim(), height.trim(), weight.trim(),
                allergies.trim(), notes.trim(),
                caregiverName.trim(), caregiverPhone.trim(), caregiverEmail.trim(), muted,
            )
            // Muting is stored both in the database row and in a per-member preference.
            prefs.edit().putBoolean("muted_$id", muted).apply()
            // A new member becomes active, and selectPerson reschedules. Editing the active member
            // reschedules directly, while editing another member leaves alarms alone.
            if (existing == null) selectPerson(id)
            else if (id == personId.value) DoseAlarmScheduler.rescheduleAll(getApplication())
        }
    }

    fun deletePerson(id: Long) {
        viewModelScope.launch {
            // A null result means the deletion did not yield a next member. In that case the
            // member's preferences are kept and nothing else changes.
            val next = repo.deletePerson(id) ?: return@launch
            val edit = prefs.edit().remove("muted_$id").remove("reminders_$id").remove("sample_$id")
            // Clears this member's hour and minute keys for every slot.
            SLOTS.forEach { edit.remove("hour_${id}_${it.id}").remove("minute_${id}_${it.id}") }
            edit.apply()
            // Switches members only when the deleted member was the active one.
            if (personId.value == id) selectPerson(next)
        }
    }

    /** Mutes or unmutes one member's alarms. */
    fun setPersonMuted(id: Long, muted: Boolean) {
        viewModelScope.launch {
            // Looks the member up in the people snapshot. If the list has not loaded yet or lacks
            // the id, the call silently does nothing.
            val p = people.value.firstOrNull { it.id == id } ?: return@launch
            // Rewrites the row with every field unchanged except muted.
            repo.savePerson(p, p.name, p.dateOfBirth, p.height, p.weight, p.allergies, p.notes,
                p.caregiverName, p.caregiverPhone, p.caregiverEmail, muted)
            prefs.edit().putBoolean("muted_$id", muted).apply()
            if (id == personId.value) DoseAlarmScheduler.rescheduleAll(getApplication())
        }
    }

    fun accept() {
        // The value is persisted before the flow is updated, so a new ViewModel reads the accepted
        // state.
        prefs.edit().putBoolean("disclaimer", true).apply(); _accepted.value = true
    }

    fun setTheme(mode: String) {
        _theme.value = mode; prefs.edit().putString("theme", mode).apply()
    }

    fun setProfile(value: String) {
        _profile.value = value; prefs.edit().putString("profile", value).apply()
    }

    fun setSlotTime(id: String, hhmm: String) {
        val parts = hhmm.split(":")
        // If either part is missing or not numeric, the method returns before writing anything.
        val h = parts.getOrNull(0)?.toIntOrNull() ?: return
        val m = parts.getOrNull(1)?.toIntOrNull() ?: return
        val owner = personId.value
        // Writes only the active member's keys. For member 1 these then take precedence over the
        // global keys in readSlots.
        prefs.edit()
            .putInt("hour_${owner}_$id", h)
            .putInt("minute_${owner}_$id", m)
            .apply()
        // Map plus replaces just this slot's entry, so "7:5" shows as "07:05".
        _slots.value = _slots.value + (id to "%02d:%02d".format(h, m))
        DoseAlarmScheduler.rescheduleAll(getApplication())
    }

    fun setReminders(on: Boolean) {
        _reminders.value = on
        // The per-member key overrides the global "reminders" fallback from now on.
        prefs.edit().putBoolean("reminders_${personId.value}", on).apply()
        DoseAlarmScheduler.rescheduleAll(getApplication())
    }

    // --- importable medication list (CSV) ---
    fun exportMedsCsv(onReady: (String) -> Unit) {
        // Delegates to the aliased CSV writer, which delivers the text through onReady.
        viewModelScope.launch { writeMedsCsv(onReady) }
    }

    fun importMedsCsv(csv: String, replace: Boolean, onResult: (String) -> Unit) {
        viewModelScope.launch { readMedsCsv(csv, replace, onResult) }
    }

    fun saveMedication(
        existing: Medication?, name: String, brand: String, dosage: String, form: String,
        notes: String, isActive: Boolean,
        storeId: Long?, qty: Double, thresh: Double, unit: String,
    ) {
        viewModelScope.launch {
            // The medication is saved under the member who is active when the coroutine runs.
            repo.saveMedication(existing, name.trim(), brand.trim(), dosage.trim(), form, notes.trim(), isActive, storeId, qty, thresh, unit.trim(), personId.value)
        }
    }

    fun setActive(med: Medication, active: Boolean) { viewModelScope.launch { repo.setActive(med, active) } }
    fun deleteMedication(id: Long) { viewModelScope.launch { repo.deleteMedication(id) } }

    /**
     * Unit count defaults to 1.0. placeToday targets a single day index, while placeEveryDay
     * places the medication in the slot on every day.
     */
    fun placeEveryDay(id: Long, slot: String, units: Double = 1.0) { viewModelScope.launch { repo.placeEveryDay(id, slot, units) } }
    fun placeToday(id: Long, day: Int, slot: String, units: Double = 1.0) { viewModelScope.launch { repo.placeOne(id, day, slot, units) } }
    fun removePlacement(id: Long) { viewModelScope.launch { repo.removePlacement(id) } }

    /**
     * Doses are identified by schedule and date string. undo uses the same pair.
     */
    fun mark(schedule: ScheduleEntity, date: String, status: String) { viewModelScope.launch { repo.markDose(schedule, date, status) } }
    fun undo(scheduleId: Long, date: String) { viewModelScope.launch { repo.undoDose(scheduleId, date) } }

    fun refill(id: Long, qty: Double, storeId: Long?, date: String, note: String) {
        viewModelScope.launch { repo.refill(id, qty, storeId, date, note) }
    }

    fun saveStore(existing: Store?, name: String, address: String, phone: String, website: String, link: String) {
        viewModelScope.launch { repo.saveStore(existing, name.trim(), address.trim(), phone.trim(), website.trim(), link.trim(), personId.value) }
    }
    fun deleteStore(id: Long) { viewModelScope.launch { repo.deleteStore(id) } }

    fun saveRule(nameA: String, nameB: String, type: String, summary: String) {
        viewModelScope.launch { repo.saveRule(nameA.trim(), nameB.trim(), type, summary.trim(), personId.value) }
    }
    fun deleteRule(id: Long) { viewModelScope.launch { repo.deleteRule(id) } }

    fun loadSample() {
        viewModelScope.launch {
            // Passes the current medication snapshot. The member's sample flag is set only after
            // the repository call returns.
            repo.loadSample(medications.value)
            prefs.edit().putBoolean("sample_${personId.value}", true).apply()
            _sample.value = true
        }
    }

    fun clearOrganizer() {
        viewModelScope.launch {
            // Clearing the organizer also resets this member's sample flag, so readSlots-style
            // fallbacks no longer apply.
            repo.clearOrganizer(personId.value)
            prefs.edit().putBoolean("sample_${personId.value}", false).apply()
            _sample.value = false
        }
    }

    fun noteBackup(uri: String, status: String, encrypted: Boolean) {
        viewModelScope.launch {
            repo.noteBackup(uri, status, encrypted)
            // Only an export updates the last-export time.
            if (status.startsWith("Exported")) {
                val now = System.currentTimeMillis()
                prefs.edit().putLong("lastExport", now).apply()
                _lastExport.value = now
            }
        }
    }

    // --- portability ---
    fun exportJson(onReady: (String) -> Unit) {
        viewModelScope.launch { writeBackupJson(onReady) }
    }

    fun restoreJson(payload: String, onResult: (String) -> Unit) {
        viewModelScope.launch { readBackupJson(payload, onResult) }
    }

    fun resetDevice() {
        viewModelScope.launch {
            repo.resetDevice()
            // After the reset, the first remaining person becomes active, or id 1 when the list is
            // empty.
            val first = repo.peopleNow().firstOrNull()?.id ?: 1L
            // Global keys are rewritten to defaults rather than removed. The "dark" key stays, but
            // "theme" set to "system" takes precedence over it in initialTheme.
            val edit = prefs.edit()
                .putBoolean("disclaimer", false).putBoolean("sample", false)
                .putString("profile", "").putString("theme", "system")
                .putBoolean("reminders", true).putLong("lastExport", 0L)
                .putLong("person", first)
            // Removes every per-member key by prefix. This includes the unsuffixed "hour_<slot>"
            // and "minute_<slot>" keys, but not the global "reminders".
            prefs.all.keys
                .filter { it.startsWith("hour_") || it.startsWith("minute_")
                    || it.startsWith("sample_") || it.startsWith("muted_")
                    || it.startsWith("reminders_") }
                .forEach { edit.remove(it) }
            edit.apply()
            // personId is set directly instead of through selectPerson, because selectPerson
            // returns early when the id is unchanged and every flow must be reset here.
            personId.value = first
            _accepted.value = false; _sample.value = false
            _profile.value = ""; _theme.value = "system"
            _reminders.value = true
            _lastExport.value = 0L
            // With all hour and minute keys gone, readSlots returns the default times.
            _slots.value = readSlots(first)
            DoseAlarmScheduler.rescheduleAll(getApplication())
        }
    }

    /**
     * Returns the current value synchronously, for callers that do not collect lastExportAt.
     */
    fun lastExport(): Long = _lastExport.value
}
