/*
 * Owns the Room database for usage records, held in one file, and hands out its DAO. get returns
 * one shared instance, created lazily under a lock. build opens a separate instance on the same
 * file. Both register the 1→2 migration, which reshapes the audio columns.
 */
package com.weltevia.companion.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising this version needs a matching Migration added to both builders; otherwise Room fails to
 * open on devices that already hold an older database.
 */
@Database(entities = [UsageRecord::class], version = 2, exportSchema = false)
abstract class UsageDatabase : RoomDatabase() {
    abstract fun usageDao(): UsageDao

    companion object {
        private const val NAME = "weltevia_usage.db"

        @Volatile private var INSTANCE: UsageDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Copies `audioSeconds` into `audioSecondsIn` and adds `audioSecondsOut` (starting at 0.0).
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `usage_records_new` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `timestamp` INTEGER NOT NULL,
                        `inputTokens` INTEGER NOT NULL,
                        `outputTokens` INTEGER NOT NULL,
                        `audioSecondsIn` REAL NOT NULL,
                        `audioSecondsOut` REAL NOT NULL,
                        `apiKeyType` TEXT NOT NULL
                    )
                    """.trimIndent(),
                )
                // Ids are copied, so existing rows keep their keys. For example, a row with
                // audioSeconds 12.5 becomes audioSecondsIn 12.5 and audioSecondsOut 0.0.
                db.execSQL(
                    """
                    INSERT INTO `usage_records_new`
                    (`id`, `timestamp`, `inputTokens`, `outputTokens`, `audioSecondsIn`, `audioSecondsOut`, `apiKeyType`)
                    SELECT `id`, `timestamp`, `inputTokens`, `outputTokens`, `audioSeconds`, 0.0, `apiKeyType`
                    FROM `usage_records`
                    """.trimIndent(),
                )
                // The old table has to be dropped before the rename, because its name stays taken
                // until then.
                db.execSQL("DROP TABLE `usage_records`")
                db.execSQL("ALTER TABLE `usage_records_new` RENAME TO `usage_records`")
            }
        }

        /**
         * The outer read skips the lock once the instance exists. The re-check inside the lock
         * stops two threads from both building one.
         */
        fun get(context: Context): UsageDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    UsageDatabase::class.java,
                    NAME,
                )
                    .addMigrations(MIGRATION_1_2)
                    .build()
                    .also { INSTANCE = it }
            }

        /** New, non-shared database (same migrations as [get]). */
        fun build(context: Context): UsageDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                UsageDatabase::class.java,
                NAME,
            )
                .addMigrations(MIGRATION_1_2)
                .build()
    }
}
