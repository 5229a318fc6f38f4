package app.core

import android.util.Log
import io.nekohasekai.mobile.Listener
import io.nekohasekai.mobile.Service
import java.util.concurrent.CopyOnWriteArraySet

object RunningCore {

    @Volatile
    private var currentService: Service? = null
    private val groups = mutableMapOf<Int, SubscriptionGroup>()

    fun attach(service: Service) {
        currentService = service
        // Groups are copied under the lock, so starting watches runs without holding it.
        for (group in synchronized(groups) { groups.values.toList() }) {
            group.start(service)
        }
    }

    fun detach() {
        // The service is cleared first, so withService stops reaching the detached core.
        currentService = null
        for (group in synchronized(groups) { groups.values.toList() }) {
            // Reset clears the started flags, so the next attach registers every watch again.
            group.reset()
        }
    }

    // Вызов метода на запущенном ядре с безопасной обработкой: если ядро не запущено или метод отказал —
    // логируем, но не падаем.
    fun withService(what: String, block: (Service) -> Unit) {
        val service = currentService
        if (service == null) {
            Log.d("A/RunningCore", "$what: ядро не запущено")
            return
        }
        try {
            block(service)
        } catch (e: Throwable) {
            Log.w("A/RunningCore", "$what: отказ", e)
        }
    }

    fun subscribe(subscription: Subscription) {
        val group = synchronized(groups) {
            groups.getOrPut(subscription.id) { SubscriptionGroup(subscription.id) }.apply {
                subscribers.add(subscription)
            }
        }
        // Start is a no-op when the group is already watching.
        currentService?.let { group.start(it) }
        // A new subscriber immediately gets the last message the group saw, if any.
        group.replayLastValue(subscription)
    }

    fun unsubscribe(subscription: Subscription) {
        synchronized(groups) {
            val group = groups[subscription.id] ?: return
            group.subscribers.remove(subscription)
            // The group and its watch stay while any subscriber remains.
            if (group.subscribers.isNotEmpty()) {
                return
            }
            groups.remove(subscription.id)
            // The watch is stopped after the last subscriber leaves, under the map lock, so a new
            // group of this id starts its watch only after the old one is stopped.
            currentService?.let { group.stop(it) }
        }
    }

    private class SubscriptionGroup(private val id: Int) {

        private val listener = Listener { message ->
            if (message != null) {
                // Stored before fan-out, so a subscriber joining meanwhile still gets it through
                // replay.
                lastValue = message
                for (subscription in subscribers) {
                    subscription.dispatchMessage(message)
                }
            }
        }

        /**
         * A copy-on-write set lets the listener iterate while subscribe and unsubscribe change it.
         */
        val subscribers = CopyOnWriteArraySet<Subscription>()
        private var started = false

        @Volatile
        private var lastValue: String? = null

        @Synchronized
        fun start(service: Service) {
            if (started) {
                return
            }
            // При отказе не падаем — не подписанная группа пробуется при следующем присоединении.
            try {
                service.startWatch(id, listener)
                started = true
            } catch (e: Throwable) {
                Log.w("A/RunningCore", "подписка $id не оформлена", e)
            }
        }

        @Synchronized
        fun reset() {
            // Only local state changes here; the core is not told to stop watching.
            started = false
            lastValue = null
        }

        @Synchronized
        fun stop(service: Service) {
            started = false
            lastValue = null
            // При отказе ядра не падаем, а только логируем.
            try {
                service.stopWatch(id)
            } catch (e: Throwable) {
                Log.w("A/RunningCore", "подписка $id не снята", e)
            }
        }

        fun replayLastValue(subscription: Subscription) {
            lastValue?.let(subscription::dispatchMessage)
        }
    }

}
