/*
 * Lets coroutine code wait on a Play services Task, returning its result or throwing its
 * exception.
 */
package com.weltevia.companion.util

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

suspend fun <T> Task<T>.await(): T =
    if (isComplete) {
        exception?.let { throw it }
        result
    } else {
        suspendCancellableCoroutine { cont ->
            addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    cont.resume(task.result)
                } else {
                    // A failed task with no exception still resumes the caller, with an
                    // IllegalStateException, instead of leaving it suspended.
                    cont.resumeWithException(
                        task.exception ?: IllegalStateException("Task failed with no exception"),
                    )
                }
            }
        }
    }
