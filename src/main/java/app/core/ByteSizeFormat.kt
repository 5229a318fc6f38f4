/*
 * Formats a byte count with 1024-based units and two decimals in the US locale, so 1536 gives
 * "1.50 KB".
 */
package app.core

import java.util.Locale

fun formatBytes(bytes: Long): String {
    if (bytes < 1024) {
        return "$bytes B"
    }

    var value = bytes.toDouble()
    val units = arrayOf("KB", "MB", "GB", "TB", "PB")
    var unitIndex = 0

    while (true) {
        value /= 1024.0
        // PB is the last unit, so larger values stay in PB. For example, 1048576 divides twice to
        // give "1.00 MB".
        if (value < 1024.0 || unitIndex == units.lastIndex) break
        unitIndex++
    }

    return String.format(Locale.US, "%.2f %s", value, units[unitIndex])
}
