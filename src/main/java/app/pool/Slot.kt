package app.pool

import kotlin.coroutines.Continuation

/**
 * One place in a SlotPool, held by at most one user at a time.
 */
open class Slot {

    private var owner: SlotPool<*>? = null

    // False when the slot is already held, so the pool goes on to the next one.
    open fun acquire(pool: SlotPool<*>): Boolean {
        if (owner != null) return false
        owner = pool
        return true
    }

    // Frees the slot and returns the continuations waiting on it, which the pool resumes.
    open fun release(pool: SlotPool<*>): Array<Continuation<Unit>?> {
        owner = null
        return emptyArray()
    }
}
