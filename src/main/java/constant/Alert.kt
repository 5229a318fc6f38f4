package constant

/**
 * Sent to bound clients by its ordinal, so the order is part of the protocol.
 */
enum class Alert {
    EmptyConfiguration,
    CreateService,
    StartService,
}
