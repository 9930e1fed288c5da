package com.weltevia.companion.data

/**
 * Per–API-key-type slice of a [UsageSummary]: request count and total audio seconds for that
 * [UsageRecord.apiKeyType].
 */
data class ApiKeyTypeBreakdown(
    val requests: Int,
    val audioSecondsIn: Double,
    val audioSecondsOut: Double,
)
