/*
 * Runs SubscriptionCheck against a Dart side played by a registered entrypoint, which sends one
 * verdict over the subscription_check channel, and checks the status that comes back. The
 * lowercase words tested each map to their status, while "Active" or no verdict at all gives
 * UNKNOWN.
 */
package com.garnonor.garnonor.crashlog

import com.garnonor.garnonor.await
import com.garnonor.garnonor.crashlog.SubscriptionCheck.SubscriptionStatus
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class SubscriptionCheckTest {

    private fun check(main: ((BinaryMessenger) -> Unit)?): SubscriptionStatus {
        // A null entrypoint removes the name, so starting the engine finds no Dart program to run.
        DartExecutor.registerEntrypoint("subscriptionCheckMain", main)
        return GlobalScope.future(Dispatchers.IO) { SubscriptionCheck.run(RuntimeEnvironment.getApplication()) }.await()
    }

    private fun verdict(word: String?) = check {
        // A null word sends null arguments instead of a map without a result.
        it.send("com.garnonor.app/subscription_check", "verdict", word?.let { mapOf("result" to word) })
    }

    @Test
    fun dartEntrypointGivesTheVerdict() {
        assertEquals(SubscriptionStatus.EXPIRED, verdict("expired"))
        assertEquals(SubscriptionStatus.ACTIVE, verdict("active"))
        assertEquals(SubscriptionStatus.UNAUTHORIZED, verdict("unauthorized"))
        assertEquals(SubscriptionStatus.UNKNOWN, verdict("Active"))
        assertEquals(SubscriptionStatus.UNKNOWN, verdict(null))
    }

    @Test
    fun engineThatCannotStartGivesUnknownAtOnce() {
        assertEquals(SubscriptionStatus.UNKNOWN, check(null))
    }
}
