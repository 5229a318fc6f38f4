/*
 * Finds which outbound the urltest group tagged "auto" currently selects, reading a JSON array of
 * group objects.
 */
package app.core

import org.json.JSONArray

object UrlTestSelector {

    fun findSelectedUrlTest(message: String): String? {
        return try {
            val groups = JSONArray(message)

            for (index in 0 until groups.length()) {
                val group = groups.optJSONObject(index) ?: continue
                val tag = group.optString("tag")
                val type = group.optString("type")
                // Only the first group matching both tag and type counts. Entries that are not
                // objects are skipped above.
                if (tag == "auto" && type == "urltest") {
                    return normalizeSelected(group.optString("selected"))
                }
            }

            // No matching group gives null, and unparsable text caught below gives null as well.
            null
        } catch (ignored: Throwable) {
            null
        }
    }

    private fun normalizeSelected(selected: String): String? {
        // Underscores become spaces and whitespace runs collapse, so "a__b  c" becomes "a b c". A
        // blank result is returned as null.
        val normalized = selected
            .replace('_', ' ')
            .replace(Regex("""\s+"""), " ")
            .trim()
        return if (normalized.isEmpty()) null else normalized
    }

}
