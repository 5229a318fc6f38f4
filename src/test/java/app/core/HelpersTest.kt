/*
 * Pins the shared helpers' rules with worked values. The tests cover how byte counts are scaled,
 * how the core's traffic stats JSON is read, which urltest group names the selected server, that
 * only the first resume of a continuation counts, how the slot pool grows and reuses freed slots,
 * and that emitAction reaches its collector.
 */
package app.core

import app.bridge.resumeWithException
import app.pool.Slot
import app.pool.SlotPool
import app.pool.emitAction
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

class HelpersTest {

    @Test
    fun formatBytesPicksTheLargestUnitUpToPetabytes() {
        // Counts below 1024 print as bytes; larger ones are divided by 1024 until under 1024 or at
        // PB, so 2 shl 60, which is 2048 PB, stays in PB.
        assertEquals("1023 B", formatBytes(1023))
        assertEquals("1.00 KB", formatBytes(1024))
        assertEquals("1.50 KB", formatBytes(1536))
        assertEquals("1.00 MB", formatBytes(1L shl 20))
        assertEquals("1.00 TB", formatBytes(1L shl 40))
        assertEquals("2.00 PB", formatBytes(2L shl 50))
        assertEquals("2048.00 PB", formatBytes(2L shl 60))
    }

    @Test
    fun coreStatsReadsTheHyphenatedKeys() {
        // A non-numeric value reads as 0, uplink fills the third constructor slot and uplink-total
        // the fifth, and a JSON array gives null.
        val stats = CoreStats.parse("""{"uplink":12,"downlink":"x","uplink-total":99}""")!!
        assertEquals(12L to 0L, stats.uplink to stats.downlink)
        assertEquals(stats, CoreStats(0, 0, 12, 0, 99, 0))
        assertNull(CoreStats.parse("[1]"))
    }

    @Test
    fun selectedServerComesFromTheFirstAutoUrltestGroup() {
        val groups = """[{"tag":"auto","type":"selector","selected":"No"},
            {"tag":"fastest","type":"urltest","selected":"Other"},
            {"tag":"auto","type":"urltest","selected":"Proxy_01  HK"},
            {"tag":"auto","type":"urltest","selected":"Later"}]"""
        // The first group tagged auto of type urltest wins, and selectors and other tags are
        // skipped; underscores become spaces and runs of spaces collapse, so "Proxy_01  HK"
        // becomes "Proxy 01 HK".
        assertEquals("Proxy 01 HK", UrlTestSelector.findSelectedUrlTest(groups))
        assertNull(UrlTestSelector.findSelectedUrlTest("""[{"tag":"auto","type":"urltest","selected":" _ "}]"""))
        assertNull(UrlTestSelector.findSelectedUrlTest("""{"tag":"auto"}"""))
    }

    @Test
    fun secondResumeIsDropped() {
        val results = mutableListOf<Result<Int>>()
        var resumed = false
        val continuation = Continuation<Int>(EmptyCoroutineContext) {
            check(!resumed) { "already resumed" }
            resumed = true
            results.add(it)
        }
        // The continuation throws on a second resume, so the test passes only if the second
        // exception never reaches it.
        continuation.resumeWithException(IllegalStateException("first"))
        continuation.resumeWithException(IllegalArgumentException("second"))
        assertEquals("first", results.single().exceptionOrNull()!!.message)
    }

    /**
     * Exposes the pool's protected obtain, recycle and slot array to the tests.
     */
    private class Pool : SlotPool<Slot>() {
        override fun create() = Slot()
        override fun createSlots(count: Int) = arrayOfNulls<Slot>(count)
        fun take() = obtain()
        fun give(slot: Slot) = recycle(slot)
        fun size() = getSlots()!!.size
    }

    @Test
    fun slotPoolDoublesWhenFullAndReusesFreedSlots() {
        val pool = Pool()
        val first = pool.take()
        val second = pool.take()
        assertNotSame(first, second)
        // Three takes leave four slots in the array.
        val third = pool.take()
        assertEquals(4, pool.size())
        pool.give(second)
        // The search goes on past the last slot taken before it wraps to the freed one.
        val fourth = pool.take()
        assertEquals(4, pool.size())
        assertSame(second, pool.take())
        listOf(first, third, fourth, second).forEach(pool::give)
        // With all four freed, the next take returns first.
        assertSame(first, pool.take())
    }

    @Test
    fun emitActionEmitsToTheCollector() {
        val got = mutableListOf<Any?>()
        runBlocking { emitAction(FlowCollector { got.add(it) }, 7) }
        assertEquals(listOf<Any?>(7), got)
    }
}
