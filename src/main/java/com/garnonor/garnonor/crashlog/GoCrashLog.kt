package com.garnonor.garnonor.crashlog

import android.util.Log
import com.garnonor.garnonor.Application
import java.io.File
import java.io.Reader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object GoCrashLog {

    // How the previous run ended.
    // CORE_CRASH — a Go panic was stored within the given window (go_crash.log).
    // PROCESS_KILLED — logcat was readable and no recent panic was stored.
    // UNKNOWN — logcat was unreadable (go_crash.blocked), so a missing panic proves nothing.
    enum class CrashCause { CORE_CRASH, PROCESS_KILLED, UNKNOWN }

    private const val MAX_CHARS = 60_000
    // `Go:V` silences every other tag, so only the Go core's lines are read.
    private val logcatTagArgs = listOf("-s", "Go:V")
    private const val PANIC_MARKER = "fatal error: "
    private const val PANIC_MARKER_ALT = "panic: "

    private val logFile: File
        get() = File(Application.context.filesDir, "go_crash.log")

    private val sentinelFile: File
        get() = File(Application.context.filesDir, "go_crash.sent")

    private val blockedFile: File
        get() = File(Application.context.filesDir, "go_crash.blocked")

    private val sourceFile: File
        get() = File(Application.context.filesDir, "go_crash.src")

    @Volatile
    private var dumpPath: String? = null

    fun setDumpPath(path: String) {
        dumpPath = path
    }

    // Oldest logcat line to read: the app's last install/update time.
    private fun installTime(): Long? = try {
        val app = Application.context
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        // A zero update time is treated as unknown, so the full logcat buffer is read.
        info.lastUpdateTime.takeIf { it > 0L }
    } catch (e: Throwable) {
        Log.d("A/GoCrashLog", "install time unknown: ${e.message}")
        null
    }

    private fun formatUtc(millis: Long): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(millis))
    }

    private fun indexOfPanic(text: String): Int {
        // Each marker's last occurrence is taken, so the newest panic wins, and maxOf picks
        // whichever marker occurs later; it is -1 only when neither occurs. For
        // "panic: a\nfatal error: b\nx", reading starts at "x".
        val index = panicMarkers.maxOf { text.lastIndexOf(it) }
        // Start at the line after the last marker found.
        return if (index < 0) -1 else text.indexOf('\n', index) + 1
    }

    // `logcat -T` takes a local MM-dd HH:mm:ss.SSS timestamp.
    private fun formatLogcatTime(millis: Long): String =
        SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date(millis))

    private fun setLogcatMarker(unavailable: Boolean) {
        try {
            val marker = blockedFile
            if (unavailable) {
                // Only the file's existence matters, and its content is empty.
                if (!marker.exists()) marker.writeText("")
            } else if (marker.exists()) {
                marker.delete()
            }
        } catch (e: Throwable) {
            Log.d("A/GoCrashLog", "logcat marker failed: ${e.message}")
        }
    }

    // Fetch failures propagate so the caller can fall back to the stderr dump.
    private fun readLogcat(since: Long?): String? {
        val command = mutableListOf("logcat", "-d")
        since?.let { command.addAll(listOf("-T", formatLogcatTime(it))) }
        command.addAll(logcatTagArgs)
        // Stderr is merged into the output, and trimToLimit drops it unless it contains a marker.
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        // The exit code is awaited before destroy, which would otherwise make it nonzero.
        val (output, exitCode) = try {
            process.inputStream.bufferedReader().use { it.readAll() } to process.waitFor()
        } finally {
            process.destroy()
        }
        // A failed read with -T yields null so the caller retries without it.
        return if (since == null || exitCode == 0) output else null
    }

    private fun fetchPanicText(): String {
        // The first read covers logs since the last install or update. If that fails, the whole
        // buffer is read. Exceptions propagate, and no marker found yields "".
        val text = readLogcat(installTime())
            ?: readLogcat(since = null)
            ?: return ""
        return trimToLimit(text)
    }

    // Provenance of the report's content.
    private fun readSourceTag(): String = try {
        val file = sourceFile
        if (file.exists()) file.readText().trim().ifEmpty { "go_panic_logcat" } else "go_panic_logcat"
    } catch (e: Throwable) {
        Log.d("A/GoCrashLog", "source read failed: ${e.message}")
        "go_panic_logcat"
    }

    // Fallback when logcat can't be read: the redirected stderr dump and its rotated .old copy.
    private fun readStderrFallback(): String? {
        val base = dumpPath ?: return null
        // The rotated .old dump is tried first, and the first non-empty result wins.
        for (file in listOf(File("$base.old"), File(base))) {
            if (!file.isFile || file.length() == 0L) continue
            val text = try {
                file.bufferedReader().use { trimToLimit(it.readAll()) }
            } catch (e: Throwable) {
                Log.d("A/GoCrashLog", "stderr read failed: ${e.message}")
                ""
            }
            if (text.isNotEmpty()) return text
        }
        return null
    }

    // Reads everything, keeping only the tail once the buffer grows past 1 MiB.
    private fun Reader.readAll(): String {
        val out = StringBuilder()
        val buf = CharArray(8192)
        var n: Int
        while (read(buf).also { n = it } >= 0) {
            out.appendRange(buf, 0, n)
            // Memory stays bounded: past 1,048,576 chars only the last 524,288 are kept, so the
            // newest lines, where the panic is, survive.
            if (out.length > 1048576) out.delete(0, out.length - 524288)
        }
        return out.toString()
    }

    private fun trimToLimit(text: String): String {
        val start = indexOfPanic(text)
        if (start < 0) return ""
        val tail = text.substring(start)
        // Keeps at most 60,000 chars from the start of the text after the marker, so the lines
        // right after the panic are kept.
        return if (tail.length > MAX_CHARS) tail.take(MAX_CHARS) else tail
    }

    private fun markSource(source: String) {
        try { sourceFile.writeText(source) } catch (e: Throwable) { Log.d("A/GoCrashLog", "source mark failed: ${e.message}") }
    }

    // Returns the newly captured panic text, or null when there is none or it equals the stored one.
    fun captureCrash(): String? {
        val (text, source) = try {
            // The blocked marker is cleared only after logcat was read without an exception.
            fetchPanicText().also { setLogcatMarker(false) } to "go_panic_logcat"
        } catch (e: Throwable) {
            Log.d("A/GoCrashLog", "logcat unavailable: ${e.message}")
            // This makes classifyPreviousRun report UNKNOWN until a later read succeeds.
            setLogcatMarker(true)
            (readStderrFallback() ?: return null) to "go_panic_stderr"
        }
        if (text.isBlank()) return null
        try {
            val file = logFile
            // Identical text is not rewritten, so the file's mtime keeps the first capture time
            // that classifyPreviousRun measures age from.
            if (file.exists() && file.readText() == text) return null
            file.writeText(text)
            // The source tag is written only after the log itself, and the text is still returned
            // if storing fails.
            markSource(source)
        } catch (e: Throwable) {
            Log.d("A/GoCrashLog", "store failed: ${e.message}")
        }
        return text
    }

    // Records the stored report as sent.
    fun markSent() {
        try {
            val file = logFile
            // The sentinel stores a copy of the report text, so a different later panic counts as
            // pending again.
            if (file.exists()) sentinelFile.writeText(file.readText())
        } catch (e: Throwable) {
            Log.d("A/GoCrashLog", "mark sent failed: ${e.message}")
        }
    }

    // The persisted report, if it has not been marked sent.
    fun pendingReport(): Map<String, Any>? = try {
        val file = logFile
        val text = if (file.exists()) file.readText() else null
        if (text.isNullOrBlank()) null
        else if (sentinelFile.exists() && sentinelFile.readText() == text) null
        else mapOf(
            "panicText" to text,
            "fileMtime" to formatUtc(file.lastModified()),
            "source" to readSourceTag(),
        )
    } catch (e: Throwable) {
        Log.d("A/GoCrashLog", "pending failed: ${e.message}")
        null
    }

    // Classifies the previous run: a panic stored within the window counts as a core crash.
    fun classifyPreviousRun(tunnelDeadWindowMs: Long): CrashCause = try {
        val age = logFile.takeIf { it.exists() }?.let { System.currentTimeMillis() - it.lastModified() }
        when {
            // A negative age, from a file dated in the future, never counts as a core crash.
            age != null && age in 0L..tunnelDeadWindowMs -> CrashCause.CORE_CRASH
            // Logcat was unreadable, so the absence of a panic proves nothing.
            blockedFile.exists() -> CrashCause.UNKNOWN
            else -> CrashCause.PROCESS_KILLED
        }
    } catch (e: Throwable) {
        Log.d("A/GoCrashLog", "previous run check failed: ${e.message}")
        CrashCause.UNKNOWN
    }

    private val panicMarkers = listOf(PANIC_MARKER, PANIC_MARKER_ALT)
}
