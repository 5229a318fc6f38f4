/*
 * Checks GoCrashLog against a stderr dump written into the app's files folder. The first test
 * expects the text after the last crash marker to be captured once and reported until it is marked
 * sent, with the previous run's cause moving from PROCESS_KILLED to CORE_CRASH and, once the crash
 * file ages past the window, to UNKNOWN. The second test expects a dump without markers to yield
 * nothing.
 */
package com.garnonor.garnonor.crashlog

import com.garnonor.garnonor.crashlog.GoCrashLog.CrashCause
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GoCrashLogTest {

    private val files = RuntimeEnvironment.getApplication().filesDir

    @Test
    fun panicIsCapturedFromTheStderrDumpWhenLogcatIsUnreadable() {
        assertEquals(CrashCause.PROCESS_KILLED, GoCrashLog.classifyPreviousRun(600_000L))
        val dump = File(files, "stderr.log")
        // An earlier crash comes before the newest one.
        dump.writeText("fatal error: old\ngoroutine 7 [running]:\nstarting\npanic: boom\nfatal error: stack\ngoroutine 1 [running]:\n")
        File("$dump.old").writeText("")
        GoCrashLog.setDumpPath(dump.path)

        // No logcat here: the read fails, and the dump after the last marker is kept.
        assertEquals("goroutine 1 [running]:\n", GoCrashLog.captureCrash())
        // A crash that has already been captured is not captured again.
        assertNull(GoCrashLog.captureCrash())
        val report = GoCrashLog.pendingReport()!!
        assertEquals("goroutine 1 [running]:\n", report["panicText"])
        assertEquals("go_panic_stderr", report["source"])
        assertEquals(CrashCause.CORE_CRASH, GoCrashLog.classifyPreviousRun(600_000L))

        GoCrashLog.markSent()
        assertNull(GoCrashLog.pendingReport())
        // 700_000 ms back is past the 600_000 ms window, so the crash no longer explains the last
        // run.
        File(files, "go_crash.log").setLastModified(System.currentTimeMillis() - 700_000L)
        assertEquals(CrashCause.UNKNOWN, GoCrashLog.classifyPreviousRun(600_000L))
    }

    @Test
    fun dumpWithoutPanicCapturesNothing() {
        val dump = File(files, "stderr.log")
        dump.writeText("only ordinary lines\n")
        GoCrashLog.setDumpPath(dump.path)
        assertNull(GoCrashLog.captureCrash())
        assertNull(GoCrashLog.pendingReport())
    }
}
