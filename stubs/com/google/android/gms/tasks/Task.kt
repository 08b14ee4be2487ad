// Stand-in for Play services' Task: the in-memory Firestore completes each task at once.
package com.google.android.gms.tasks

class Task<T> private constructor(private val result: T?, private val exception: Exception?) {
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        // Calls the listener at once, not posted to the main thread.
        if (exception == null) listener(result as T)
        return this
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> {
        exception?.let(listener)
        return this
    }

    companion object {
        fun <T> forResult(result: T) = Task(result, null)

        fun <T> forException(exception: Exception) = Task<T>(null, exception)
    }
}
