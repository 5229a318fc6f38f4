/*
 * Holds connection and traffic counters reported by the core, which the companion Parser reads
 * from a JSON message.
 */
package app.core

import org.json.JSONObject

data class CoreStats(
    private val connectionsIn: Long,
    private val connectionsOut: Long,
    val uplink: Long,
    val downlink: Long,
    private val uplinkTotal: Long,
    private val downlinkTotal: Long,
) {

    companion object Parser {

        /**
         * Missing or non-numeric keys read as 0 through optLong. Text that is not a JSON object is
         * caught below and yields null.
         */
        fun parse(message: String): CoreStats? {
            return try {
                val json = JSONObject(message)
                CoreStats(
                    json.optLong("connections-in"),
                    json.optLong("connections-out"),
                    json.optLong("uplink"),
                    json.optLong("downlink"),
                    json.optLong("uplink-total"),
                    json.optLong("downlink-total")
                )
            } catch (ignored: Throwable) {
                null
            }
        }
    }
}
