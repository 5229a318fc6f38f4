/*
 * Service states; ServiceBinder.status reports Stopped while none is set.
 */
package constant

enum class Status {
    Stopped,
    Starting,
    Started,
    Stopping,
}
