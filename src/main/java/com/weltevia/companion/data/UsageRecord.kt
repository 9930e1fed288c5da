/*
 * One usage_records row holds a timestamp, token counts, audio seconds each way and the key type
 * as text; with id 0, Room assigns the key.
 */
package com.weltevia.companion.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "usage_records")
data class UsageRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long,
    val inputTokens: Int,
    val outputTokens: Int,
    /** Seconds of audio sent. */
    val audioSecondsIn: Double,
    /** Seconds of audio received. */
    val audioSecondsOut: Double,
    val apiKeyType: String,
)
