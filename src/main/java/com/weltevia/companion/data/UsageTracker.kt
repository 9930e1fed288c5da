/*
 * Records audio usage entries in a local database and rolls up one UTC calendar month of them,
 * either to return to the caller or to upload to Firestore. Both getUsageSummary and
 * syncToFirestore turn a month id into start-of-month and start-of-next-month millis, query the
 * DAO for that range, and pass the records to aggregateRecords. Every DAO call goes through one
 * mutex. Syncing also needs a signed-in user, whose uid selects the Firestore document.
 */
package com.weltevia.companion.data

import android.content.Context
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.weltevia.companion.util.await
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coordinates local database writes and Firestore sync for usage metrics.
 */
class UsageTracker(
    context: Context,
    private val database: UsageDatabase = UsageDatabase.get(context.applicationContext),
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {
    private val dao = database.usageDao()
    /**
     * Shared by recordUsage and both readers, so inserts and range queries on this instance run
     * one at a time.
     */
    private val mutex = Mutex()

    /**
     * Records one usage entry in the local database.
     */
    suspend fun recordUsage(
        audioSecondsIn: Double,
        audioSecondsOut: Double,
        keyType: String,
    ) {
        // Token counts are always stored as zero. Only audio seconds and key type come from the
        // caller, and the timestamp is taken when the insert runs.
        mutex.withLock {
            dao.insert(
                UsageRecord(
                    timestamp = System.currentTimeMillis(),
                    inputTokens = 0,
                    outputTokens = 0,
                    audioSecondsIn = audioSecondsIn,
                    audioSecondsOut = audioSecondsOut,
                    apiKeyType = keyType,
                )
            )
        }
    }

    /**
     * Aggregates the current month from the local database and merges it into users/{uid}/usage/{YYYY-MM}.
     */
    suspend fun syncToFirestore() = withContext(Dispatchers.IO) {
        val user = auth.currentUser
        // Without a user there is no uid for the document path, so nothing is written.
        if (user == null) {
            Log.w(TAG, "syncToFirestore: no signed-in user; skipping")
            return@withContext
        }
        val monthId = currentMonthIdUtc()
        val (start, end) = monthBoundsMillisUtc(monthId)
        // The lock covers only the query. Aggregation and the network write run after it is
        // released.
        val records = mutex.withLock { dao.between(start, end) }
        // An empty month returns early, so any existing Firestore document for that month is left
        // unchanged.
        if (records.isEmpty()) {
            Log.d(TAG, "syncToFirestore: no records for $monthId")
            return@withContext
        }
        val summary = aggregateRecords(monthId, records)
        // Renames the breakdown fields to the stored keys; for example, audioSecondsIn is written
        // as totalAudioSecondsIn.
        val breakdownMap = summary.apiKeyTypeBreakdown.mapValues { (_, v) ->
            mapOf(
                "requests" to v.requests,
                "totalAudioSecondsIn" to v.audioSecondsIn,
                "totalAudioSecondsOut" to v.audioSecondsOut,
            )
        }
        val payload = hashMapOf<String, Any?>(
            "totalRequests" to summary.totalRequests,
            "totalAudioSecondsIn" to summary.totalAudioSecondsIn,
            "totalAudioSecondsOut" to summary.totalAudioSecondsOut,
            "apiKeyTypeBreakdown" to breakdownMap,
            "lastSyncedAt" to FieldValue.serverTimestamp(),
        )
        // With a merge, the payload fields overwrite their counterparts and other fields in the
        // document are kept. The totals are recomputed from every local record of the month, so
        // each sync writes the whole month again rather than an increment.
        try {
            firestore.collection("users").document(user.uid)
                .collection("usage").document(monthId)
                .set(payload, SetOptions.merge())
                .await()
            Log.d(TAG, "syncToFirestore: wrote usage/$monthId (${summary.totalRequests} requests)")
        } catch (e: Exception) {
            Log.w(TAG, "syncToFirestore: failed for $monthId", e)
            // The exception is rethrown after logging, so callers still see the failure.
            throw e
        }
    }

    /**
     * Returns an aggregate for a month (`YYYY-MM`) or the current UTC month.
     */
    suspend fun getUsageSummary(month: String?): UsageSummary = withContext(Dispatchers.IO) {
        // A null month means the current UTC month. A malformed id fails in monthBoundsMillisUtc
        // through require or toInt.
        val monthId = month ?: currentMonthIdUtc()
        val (start, end) = monthBoundsMillisUtc(monthId)
        val records = mutex.withLock { dao.between(start, end) }
        aggregateRecords(monthId, records)
    }

    /**
     * Each record counts as one request. For example, two records of type "a" with 3.0 and 2.0
     * input seconds give requests 2 and audioSecondsIn 5.0. An empty list gives zero totals and an
     * empty map.
     */
    private fun aggregateRecords(monthId: String, records: List<UsageRecord>): UsageSummary {
        var inSecs = 0.0
        var outSecs = 0.0
        val byType = mutableMapOf<String, ApiKeyTypeBreakdown>()
        for (r in records) {
            inSecs += r.audioSecondsIn
            outSecs += r.audioSecondsOut
            val current = byType[r.apiKeyType]
            byType[r.apiKeyType] = if (current == null) {
                ApiKeyTypeBreakdown(
                    requests = 1,
                    audioSecondsIn = r.audioSecondsIn,
                    audioSecondsOut = r.audioSecondsOut,
                )
            } else {
                ApiKeyTypeBreakdown(
                    requests = current.requests + 1,
                    audioSecondsIn = current.audioSecondsIn + r.audioSecondsIn,
                    audioSecondsOut = current.audioSecondsOut + r.audioSecondsOut,
                )
            }
        }
        // totalRequests is records.size, which equals the sum of the per-type request counts.
        return UsageSummary(
            month = monthId,
            totalRequests = records.size,
            totalAudioSecondsIn = inSecs,
            totalAudioSecondsOut = outSecs,
            apiKeyTypeBreakdown = byType,
        )
    }

    private fun currentMonthIdUtc(): String {
        val ms = System.currentTimeMillis()
        return monthIdForMillis(ms, TimeZone.getTimeZone("UTC"))
    }

    private fun monthIdForMillis(ms: Long, tz: TimeZone): String {
        val cal = Calendar.getInstance(tz)
        cal.timeInMillis = ms
        val y = cal.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so March reads as 2 and is formatted as "03".
        val m = cal.get(Calendar.MONTH) + 1
        return String.format("%04d-%02d", y, m)
    }

    /**
     * Start of the UTC calendar month and start of the following month, in millis.
     */
    private fun monthBoundsMillisUtc(monthId: String): Pair<Long, Long> {
        // Exactly one dash is required. A single-digit month such as "3" still parses to month 3.
        val parts = monthId.split("-")
        require(parts.size == 2) { "month must be YYYY-MM" }
        val y = parts[0].toInt()
        val m = parts[1].toInt()
        val tz = TimeZone.getTimeZone("UTC")
        // Calendar.getInstance starts at the current time, so every field below the month is reset
        // to zero.
        val start = Calendar.getInstance(tz).apply {
            set(Calendar.YEAR, y)
            set(Calendar.MONTH, m - 1)
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // Adding one month through Calendar handles month lengths and rolls December over into
        // January of the next year.
        val end = Calendar.getInstance(tz).apply {
            timeInMillis = start
            add(Calendar.MONTH, 1)
        }.timeInMillis
        return start to end
    }

    companion object {
        private const val TAG = "Weltevia"
    }
}
