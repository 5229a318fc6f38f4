/*
 * Robolectric tests of how RunningCore shares core watches between subscriptions. A started core's
 * shadow records its open watches by id, so the tests see that no watch opens before a core is
 * attached, that one id shares one watch, that attaching again opens a fresh one, and that the
 * last unsubscribe closes it. A second test races a leaving and a joining subscriber on one
 * group's lock, and a third checks route prefix conversion.
 */
package app.core

import app.bridge.toIpPrefix
import com.garnonor.garnonor.idleUntil
import io.nekohasekai.mobile.Handler
import io.nekohasekai.mobile.Mobile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import standin.core.ShadowCoreService
import standin.core.ShadowRoutePrefix
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class RunningCoreTest {

    private val groups = """[{"tag":"auto","type":"urltest","selected":"A"}]"""

    /**
     * No PlatformInterface is passed, and the handler ignores logs and status.
     */
    private fun startedCore() = Mobile.newService(null, object : Handler {
        override fun writeLog(message: String) {}

        override fun updateStatus(status: String) {}
    }).apply { start("""{"outbounds":[{"type":"urltest","tag":"auto","outbounds":["A","B"]}]}""") }

    @Test
    fun subscriptionsWithOneIdShareOneWatch() {
        val core = startedCore()
        val watches = Shadow.extract<ShadowCoreService>(core).watches
        val first = CopyOnWriteArrayList<String>()
        val second = CopyOnWriteArrayList<String>()
        val one = Subscription(13) { first.add(it) }
        val two = Subscription(13) { second.add(it) }

        one.subscribe()
        // Subscribing with no core attached opens no watch.
        assertTrue(watches.isEmpty())
        RunningCore.attach(core)
        idleUntil("groups") { first == listOf(groups) }
        val watch = watches[13]
        two.subscribe()
        // The newcomer gets the last message at once, from the same watch.
        assertEquals(listOf(groups), second)
        assertSame(watch, watches[13])

        RunningCore.detach()
        RunningCore.attach(core)
        // Re-attaching keeps id 13 but opens a new watch object, and the subscriptions carry over
        // to it.
        assertNotSame(watch, watches[13])
        one.unsubscribe()
        assertEquals(setOf(13), watches.keys)
        two.unsubscribe()
        assertTrue(watches.isEmpty())
        RunningCore.detach()
    }

    @Test
    fun aSubscriberJoiningWhileTheLastLeavesKeepsTheWatch() {
        val core = startedCore()
        val watches = Shadow.extract<ShadowCoreService>(core).watches
        RunningCore.attach(core)
        val leaving = Subscription(13) {}.apply { subscribe() }
        val joining = Subscription(13) {}
        // The private groups map is read by reflection, and its entry for 13 serves as that
        // group's lock.
        val groups = RunningCore::class.java.getDeclaredField("groups").apply { isAccessible = true }.get(null) as Map<*, *>
        val leave = thread(start = false) { leaving.unsubscribe() }
        val join = thread(start = false) { joining.subscribe() }
        // The old group's stop is held back until the newcomer has joined or waits for the map.
        synchronized(groups[13]!!) {
            leave.start()
            while (leave.state != Thread.State.BLOCKED) Thread.sleep(1)
            join.start()
            while (join.isAlive && join.state != Thread.State.BLOCKED) Thread.sleep(1)
        }
        leave.join()
        join.join()
        // Taken before cleanup, so it shows what was watched once both threads had finished.
        val watched = watches.keys.toSet()
        joining.unsubscribe()
        RunningCore.detach()
        assertEquals(setOf(13), watched)
    }

    @Test
    fun routePrefixBecomesTheNetworkPrefix() {
        assertEquals("10.0.0.0/8", ShadowRoutePrefix.of("10.1.2.3/8").toIpPrefix().toString())
        assertEquals("fd00:0:0:0:0:0:0:0/8", ShadowRoutePrefix.of("fdfe::1/8").toIpPrefix().toString())
    }
}
