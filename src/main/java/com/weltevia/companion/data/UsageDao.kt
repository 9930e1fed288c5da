/*
 * Room access to usage_records: inserts one row, reads the newest rows, or reads rows within a
 * time window.
 */
package com.weltevia.companion.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface UsageDao {
    @Insert
    suspend fun insert(record: UsageRecord)

    @Query("SELECT * FROM usage_records ORDER BY timestamp DESC LIMIT :limit")
    suspend fun recent(limit: Int = 100): List<UsageRecord>

    /**
     * BETWEEN includes both ends, and without ORDER BY the rows come back in no set order.
     */
    @Query("SELECT * FROM usage_records WHERE timestamp BETWEEN :fromMillis AND :toMillis")
    suspend fun between(fromMillis: Long, toMillis: Long): List<UsageRecord>
}
