/*
 * Stand-in for com.google.firebase.Timestamp, which comes with Cloud Firestore (not served to
 * this build). Only the members the app calls.
 */
package com.google.firebase

import java.util.Date

class Timestamp(date: Date) {
    private val millis = date.time

    fun toDate(): Date = Date(millis)
}
