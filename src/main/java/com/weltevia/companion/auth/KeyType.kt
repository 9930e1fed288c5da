/*
 * Enumerates two kinds of API key, with no data attached.
 */
package com.weltevia.companion.auth

enum class KeyType {
    FREE_TIER,
    PAY_AS_YOU_GO,
}
