/*
 * Holds request and audio totals, with per-key-type breakdowns keyed by the type string.
 */
package com.weltevia.companion.data

data class UsageSummary(
    val month: String,
    val totalRequests: Int,
    val totalAudioSecondsIn: Double,
    val totalAudioSecondsOut: Double,
    val apiKeyTypeBreakdown: Map<String, ApiKeyTypeBreakdown>,
)
