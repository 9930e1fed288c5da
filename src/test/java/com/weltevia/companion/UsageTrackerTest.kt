package com.weltevia.companion

import android.database.sqlite.SQLiteDatabase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.weltevia.companion.data.UsageDatabase
import com.weltevia.companion.data.UsageRecord
import com.weltevia.companion.data.UsageTracker
import com.weltevia.host.HostRule
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsageTrackerTest {

    @get:Rule
    val host = HostRule()

    private val firestore get() = FirebaseFirestore.getInstance()

    private fun utc(year: Int, month: Int): Long = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        clear()
        set(year, month - 1, 1)
    }.timeInMillis

    private fun record(timestamp: Long, type: String = "FREE_TIER") =
        UsageRecord(timestamp = timestamp, inputTokens = 0, outputTokens = 0, audioSecondsIn = 1.0, audioSecondsOut = 2.0, apiKeyType = type)

    @Test
    fun `usage is summed per key type for the month and synced to the user's usage document`() = runBlocking {
        signIn()
        val tracker = UsageTracker(app)
        tracker.recordUsage(10.0, 20.0, "PAY_AS_YOU_GO")
        tracker.recordUsage(5.0, 1.0, "PAY_AS_YOU_GO")
        tracker.recordUsage(2.0, 3.0, "FREE_TIER")
        val now = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val month = "%04d-%02d".format(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1)
        UsageDatabase.get(app).usageDao().insert(record(utc(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1) - 1))

        val summary = tracker.getUsageSummary(null)
        assertEquals(month, summary.month)
        assertEquals(3, summary.totalRequests)
        assertEquals(17.0, summary.totalAudioSecondsIn, 1e-9)
        assertEquals(24.0, summary.totalAudioSecondsOut, 1e-9)
        assertEquals(2, summary.apiKeyTypeBreakdown.getValue("PAY_AS_YOU_GO").requests)
        assertEquals(15.0, summary.apiKeyTypeBreakdown.getValue("PAY_AS_YOU_GO").audioSecondsIn, 1e-9)
        assertEquals(3.0, summary.apiKeyTypeBreakdown.getValue("FREE_TIER").audioSecondsOut, 1e-9)

        tracker.syncToFirestore()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val doc = firestore.documents.getValue("users/$uid/usage/$month")
        assertEquals(3, doc["totalRequests"])
        assertEquals(17.0, doc["totalAudioSecondsIn"])
        assertEquals(mapOf("requests" to 1, "totalAudioSecondsIn" to 2.0, "totalAudioSecondsOut" to 3.0),
            (doc["apiKeyTypeBreakdown"] as Map<*, *>)["FREE_TIER"])
    }

    @Test
    fun `a version-1 database migrates keeping ids and copying audioSeconds`() = runBlocking {
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("weltevia_usage.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE usage_records (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, timestamp INTEGER NOT NULL, inputTokens INTEGER NOT NULL, outputTokens INTEGER NOT NULL, audioSeconds REAL NOT NULL, apiKeyType TEXT NOT NULL)")
            db.execSQL("INSERT INTO usage_records VALUES (5, 1000, 1, 2, 3.5, 'FREE_TIER'), (9, 2000, 0, 0, 7.0, 'PAY_AS_YOU_GO')")
            db.version = 1
        }
        val rows = UsageDatabase.build(app).usageDao().recent(10)
        assertEquals(listOf(9L, 5L), rows.map { it.id })
        assertEquals(listOf(7.0, 3.5), rows.map { it.audioSecondsIn })
        assertEquals(listOf(0.0, 0.0), rows.map { it.audioSecondsOut })
    }

    @Test
    fun `a month is half-open and must be YYYY-MM`() = runBlocking {
        val database = UsageDatabase.build(app)
        val tracker = UsageTracker(app, database)
        database.usageDao().insert(record(utc(2026, 11)))
        database.usageDao().insert(record(utc(2026, 12)))
        assertEquals(1, tracker.getUsageSummary("2026-11").totalRequests)
        assertEquals(1, tracker.getUsageSummary("2026-12").totalRequests)
        assertTrue(runCatching { tracker.getUsageSummary("2026") }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { tracker.getUsageSummary("2026-xx") }.exceptionOrNull() is NumberFormatException)
    }

    @Test
    fun `sync writes nothing without records or without a user`() = runBlocking {
        signIn()
        val tracker = UsageTracker(app, UsageDatabase.build(app))
        tracker.syncToFirestore()
        assertTrue(firestore.documents.keys.none { it.startsWith("users/") })

        FirebaseAuth.getInstance().signOut()
        tracker.recordUsage(1.0, 1.0, "FREE_TIER")
        tracker.syncToFirestore()
        assertTrue(firestore.documents.keys.none { it.startsWith("users/") })
    }
}
