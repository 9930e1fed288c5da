/*
 * Turns Play services Task callbacks into suspending calls. Each one resumes with the result or
 * rethrows the task's exception, and uses an IllegalStateException when a failed task carries
 * none. awaitCompletion serves Task<Void>, which has no value to return.
 */
package com.weltevia.companion.auth

import com.google.android.gms.tasks.Task

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> Task<T>.awaitTask(): T = suspendCancellableCoroutine { cont ->
    addOnCompleteListener { task ->
        if (task.isSuccessful) {
            cont.resume(task.result)
        } else {
            cont.resumeWithException(task.exception ?: IllegalStateException("Firebase Task failed"))
        }
    }
}

suspend fun Task<Void>.awaitCompletion() {
    suspendCancellableCoroutine<Unit> { cont ->
        addOnCompleteListener { task ->
            if (task.isSuccessful) {
                cont.resume(Unit)
            } else {
                cont.resumeWithException(task.exception ?: IllegalStateException("Firebase Task failed"))
            }
        }
    }
}
