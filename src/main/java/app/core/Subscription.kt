/*
 * Pairs a watch id with a handler and registers or removes itself through RunningCore, which
 * passes each message to dispatchMessage.
 */
package app.core

class Subscription(val id: Int, private val handler: MessageHandler) {

    fun subscribe() {
        RunningCore.subscribe(this)
    }

    fun dispatchMessage(message: String) {
        handler.onMessage(message)
    }

    fun unsubscribe() {
        RunningCore.unsubscribe(this)
    }

    fun interface MessageHandler {
        fun onMessage(message: String)
    }

}
