/*
 * Resumes a continuation with a failure, ignoring any IllegalStateException that resumeWith
 * throws.
 */
package app.bridge

import kotlin.coroutines.Continuation

fun <T> Continuation<T>.resumeWithException(exception: Throwable) {
    try {
        resumeWith(Result.failure(exception))
    } catch (ignore: IllegalStateException) {
    }
}
