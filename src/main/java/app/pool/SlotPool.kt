/*
 * Keeps a growable ring of reusable slots guarded by the pool's monitor. Obtain scans from a
 * rotating cursor, creating slots lazily, while recycle frees one and resumes the continuations
 * that its release returns. Subclasses supply slot and array creation.
 */
package app.pool

import kotlin.coroutines.resume

abstract class SlotPool<S : Slot> {

    private var slots: Array<S?>? = null
    private var inUse = 0
    private var cursor = 0

    protected fun obtain(): S {
        synchronized(this) {
            var slots = slots
            if (slots == null) {
                slots = createSlots(2)
                this.slots = slots
            }

            // Once every slot is counted in use, the array doubles. The copy keeps the existing
            // slots and adds null entries that are filled on demand.
            if (inUse >= slots.size) {
                val newSlots = slots.copyOf(slots.size * 2)
                this.slots = newSlots
                slots = newSlots
            }

            var index = cursor

            while (true) {
                val slot = slots[index] ?: run {
                    val newSlot = create()
                    slots[index] = newSlot
                    newSlot
                }

                index++
                if (index >= slots.size) {
                    index = 0
                }

                if (slot.acquire(this)) {
                    // The saved cursor points past the acquired slot, wrapping to 0.
                    cursor = index
                    inUse++
                    return slot
                }
            }
        }
    }

    protected abstract fun create(): S

    protected abstract fun createSlots(count: Int): Array<S?>

    protected fun recycle(slot: S) {
        val callbacks = synchronized(this) {
            inUse--
            if (inUse == 0) {
                // With no slots in use, the next search restarts at index 0.
                cursor = 0
            }
            slot.release(this)
        }
        // The callbacks are resumed outside the lock.
        for (callback in callbacks) {
            callback?.resume(Unit)
        }
    }

    protected fun getSlots(): Array<S?>? = slots

}
