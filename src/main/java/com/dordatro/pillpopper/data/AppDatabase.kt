package com.dordatro.pillpopper.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [Person::class, Store::class, Medication::class, Inventory::class, ScheduleEntity::class,
        RefillHistory::class, InteractionRule::class, DoseLog::class, BackupLog::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun pill(): PillDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /** One database per process, opened on the application context. */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "pill_popper.db")
                .build().also { instance = it }
        }
    }
}
