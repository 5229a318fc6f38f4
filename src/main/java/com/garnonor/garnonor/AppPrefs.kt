package com.garnonor.garnonor

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's preferences. The Dart side's values are read where Flutter's shared_preferences
 * plug-in writes them, each key prefixed with "flutter."; the service's own values are kept beside
 * them without the prefix, so the Dart side does not see them.
 */
object AppPrefs {

    private const val AUTO_START_FLAG = "auto_start_flag"

    private val prefs: SharedPreferences
        get() = Application.context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    private fun dartString(key: String): String = prefs.getString("flutter.$key", null) ?: ""

    private fun dartBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean("flutter.$key", default)

    private inline fun edit(block: SharedPreferences.Editor.() -> Unit) {
        // Committed at once, so the values survive a process that dies right after.
        prefs.edit().apply(block).commit()
    }

    fun configContent(): String = dartString("config_content")

    fun configOptions(): String = dartString("config_options")

    fun profileName(): String = dartString("profile_name")

    fun isActivated(): Boolean = dartBoolean("activated", false)

    fun isTrafficEnabled(): Boolean = dartBoolean("traffic_enabled", true)

    fun isNotificationVisible(): Boolean = dartBoolean("notification_visible", true)

    fun debugDump(): Boolean = dartBoolean("debug_dump", false)

    fun isLimitDisabled(): Boolean = dartBoolean("disable_memory_limit", false)

    // One value: set while a core runs and cleared by every normal stop, so the guard finds it still
    // set after a run that ended abnormally.
    fun setAutoStartFlag(value: Boolean) = edit { putBoolean(AUTO_START_FLAG, value) }

    fun isGuardActive(): Boolean = prefs.getBoolean(AUTO_START_FLAG, false)

    fun setInitialized(value: Boolean) = edit { putBoolean("initialized", value) }

    fun runCount(): Int = prefs.getInt("run_count", 0)

    fun setRunCount(value: Int) = edit { putInt("run_count", value) }

    fun lastRunStart(): Long = prefs.getLong("last_run_start", 0L)

    fun setLastRunStart(value: Long) = edit { putLong("last_run_start", value) }

    fun lastAutoStart(): String = prefs.getString("last_auto_start", null) ?: ""

    fun setLastAutoStart(value: String) = edit { putString("last_auto_start", value) }

    fun leaseStart(): Long = prefs.getLong("lease_start", 0L)

    fun setLeaseStart(value: Long) = edit { putLong("lease_start", value) }

    fun leaseElapsed(): Long = prefs.getLong("lease_elapsed", 0L)

    fun setLeaseElapsed(value: Long) = edit { putLong("lease_elapsed", value) }

    fun leaseValid(): Long = prefs.getLong("lease_valid", 0L)

    fun setLeaseValid(value: Long) = edit { putLong("lease_valid", value) }

    fun isPermissionRequested(): Boolean = prefs.getBoolean("permission_requested", false)

    fun setPermissionRequested(value: Boolean) = edit { putBoolean("permission_requested", value) }
}
