/*
 * Keeps a service's ongoing foreground notification in step with the running core. Two
 * Subscription feeds deliver status and traffic JSON, which update cached texts and repost the
 * notification under one ID. setProfile sets the title and resets those texts, then showForeground
 * creates the channel picked by the visibility preference and promotes the service to foreground.
 * Screen-off broadcasts unsubscribe both feeds and screen-on resubscribes them, while release
 * undoes all of it. The companion holds the active instance and a shared status override, so other
 * code can reshow or retitle the notification without a reference.
 */
package app.network

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.annotation.StringRes
import androidx.core.app.ServiceCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LiveData

import app.garnonor.com.R
import com.garnonor.garnonor.Application
import com.garnonor.garnonor.MainActivity
import com.garnonor.garnonor.AppPrefs

import app.core.Subscription
import app.core.CoreStats
import app.core.UrlTestSelector
import app.core.formatBytes
import constant.Status
import io.nekohasekai.mobile.Mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The instance is also the BroadcastReceiver that start registers for screen on and off.
 */
class ServiceNotification(
    private val status: LiveData<Status>,
    private val service: Service,
) : BroadcastReceiver() {

    /**
     * Subscribed only while the traffic preference is on; its messages become the content line.
     */
    private val trafficMonitor = Subscription(
        Mobile.CommandStatus,
        object : Subscription.MessageHandler {
            override fun onMessage(message: String) = onTrafficMessage(message)
        },
    )

    /**
     * Subscribed on every startMonitors call; its messages supply the sub-text.
     */
    private val statusMonitor = Subscription(
        Mobile.CommandGroupInfoOnly,
        object : Subscription.MessageHandler {
            override fun onMessage(message: String) = onStatusMessage(message)
        },
    )

    /**
     * Last selected URL-test name from the status feed; null until one arrives, or after a profile
     * change.
     */
    private var statusText: String? = null

    /**
     * Formatted rates; while null, contentText is shown instead.
     */
    private var trafficText: String? = null

    /**
     * Reused while channelId stays the same; a different channel gets a fresh builder, since a
     * builder is tied to its channel.
     */
    private var cachedBuilder: NotificationCompat.Builder? = null
    private var cachedChannelId: String? = null

    /**
     * Channel the foreground notification was last posted on, so showForeground can drop it when
     * the channel changes.
     */
    private var shownChannelId: String? = null

    private var profile: String = ""
    private var contentText: String = ""

    @Volatile
    private var firstUpdate = true

    /**
     * Guards release, because unregistering a receiver that was never registered throws.
     */
    private var receiverRegistered = false

    /**
     * Subscribes the feeds on the caller's context, then registers the receiver on the main
     * dispatcher.
     */
    suspend fun start() {
        startMonitors()
        withContext(Dispatchers.Main) {
            startScreenReceiver()
        }
    }

    private fun startScreenReceiver() {
        service.registerReceiver(
            this,
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            },
        )
        receiverRegistered = true
    }

    /**
     * Runs from start and on each screen-on; resetting firstUpdate means the first zero sample
     * after every resubscribe is skipped.
     */
    private fun startMonitors() {
        if (AppPrefs.isTrafficEnabled()) {
            firstUpdate = true
            trafficMonitor.subscribe()
        }
        statusMonitor.subscribe()
    }

    private fun onStatusMessage(json: String) = updateStatus(json)

    private fun onTrafficMessage(json: String) = updateTraffic(json)

    /**
     * After this call, only the current one of the hidden and visible channels remains; the other
     * and the quiet channel are deleted, ignoring failures.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val hidden = channelId == HIDDEN_CHANNEL_ID
        Application.notification.createNotificationChannel(
            NotificationChannel(
                channelId,
                "examplenet service",
                if (hidden) android.app.NotificationManager.IMPORTANCE_NONE
                else android.app.NotificationManager.IMPORTANCE_LOW,
            ),
        )
        val legacy = listOf(if (hidden) VISIBLE_CHANNEL_ID else HIDDEN_CHANNEL_ID, QUIET_CHANNEL_ID)
        legacy.forEach { id ->
            runCatching {
                Application.notification.deleteNotificationChannel(id)
            }
        }
    }

    // Ongoing foreground notification builder with a "stop" action
    private fun createBuilderForChannel(targetChannelId: String) = NotificationCompat.Builder(service, targetChannelId)
        .setShowWhen(false)
        .setOngoing(true)
        .setContentTitle("ExampleNet")
        .setOnlyAlertOnce(true)
        .setSmallIcon(R.drawable.ic_stat_power)
        .setColor(0xFF293CA0.toInt())
        .setCategory("service")
        .setContentIntent(
            PendingIntent.getActivity(
                service,
                0,
                Intent(service, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                pendingIntentFlags,
            ),
        )
        .setPriority(if (AppPrefs.isNotificationVisible()) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_MIN)
        .apply {
            addAction(
                NotificationCompat.Action.Builder(
                    0,
                    service.getText(R.string.stop),
                    PendingIntent.getBroadcast(
                        service,
                        0,
                        Intent("com.examplevpn.app.SERVICE_CLOSE").setPackage(service.packageName),
                        pendingIntentFlags,
                    ),
                ).build(),
            )
        }

    @Synchronized
    private fun buildNotification(): Notification {
        // Status is dropped when it matches the profile apart from case and punctuation, e.g.
        // status "My-Server" and profile "my server" both normalize to "myserver", so no sub-text
        // is shown.
        val newStatusText =
            statusText?.takeIf { !it.sameText(profile) }
        val newTrafficText = trafficText ?: contentText

        // A blank profile falls back to the default title; statusOverride beats the feed status;
        // the two-line big text is used only when a status exists.
        return createBuilder()
            .setContentTitle(profile.takeIf { it.isNotBlank() } ?: "ExampleNet")
            .setSubText(statusOverride ?: newStatusText)
            .setContentText(newTrafficText)
            .setStyle(newStatusText?.let { NotificationCompat.BigTextStyle().bigText("$it\n$newTrafficText") })
            .build()
    }

    private fun createBuilder() =
        channelId.let { targetChannelId ->
            cachedBuilder?.takeIf { cachedChannelId == targetChannelId }
                ?: createBuilderForChannel(targetChannelId).also {
                    cachedBuilder = it
                    cachedChannelId = targetChannelId
                }
        }

    /**
     * Uses the same ID as startForeground, so it replaces the foreground notification instead of
     * adding one.
     */
    @Synchronized
    private fun postNotification() = Application.notification.notify(NOTIFICATION_ID, buildNotification())

    @Synchronized
    private fun updateStatus(json: String) {
        val newStatus = UrlTestSelector.findSelectedUrlTest(json)
        // An unchanged status causes no repost.
        if (newStatus == statusText) return
        statusText = newStatus
        postNotification()
    }

    @Synchronized
    private fun updateTraffic(json: String) {
        // JSON that CoreStats cannot parse is ignored.
        val traffic = CoreStats.parse(json) ?: return
        // Only the first sample after subscribing is skipped when both rates are zero, keeping
        // contentText visible until real traffic; later zero samples are shown.
        if (firstUpdate) {
            firstUpdate = false
            if (traffic.uplink == 0L && traffic.downlink == 0L) {
                return
            }
        }
        trafficText = "↑ ${formatBytes(traffic.uplink)}/s\t" +
            "↓ ${formatBytes(traffic.downlink)}/s"

        postNotification()
    }

    /**
     * Clears the shared instance only if it still points here, so a newer instance is not lost.
     */
    fun release() {
        if (instance === this) instance = null
        shownChannelId = null
        trafficMonitor.unsubscribe()
        statusMonitor.unsubscribe()
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
        if (receiverRegistered) {
            service.unregisterReceiver(this)
            receiverRegistered = false
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_ON -> startMonitors()
            // Both feeds stop while the screen is off, so no updates are posted then.
            Intent.ACTION_SCREEN_OFF -> {
                trafficMonitor.unsubscribe()
                statusMonitor.unsubscribe()
            }
        }
    }

    @Synchronized
    fun setProfile(profileName: String, @StringRes message: Int) {
        // Status survives a call for the same profile and is cleared only when the profile name
        // changes.
        if (profileName != profile) statusText = null
        profile = profileName
        contentText = service.getString(message)
        // The new message shows until the next traffic sample arrives.
        trafficText = null
        showForeground()
    }

    /**
     * Resets the foreground notification to the suppressed state with an empty profile, so the
     * default title shows; setProfile has already created the channel before the separate
     * dismissible notification is posted on it.
     */
    fun showAutostartSuppressed(@StringRes title: Int, @StringRes message: Int) {
        setProfile("", R.string.status_autostart_suppressed)
        val text = service.getString(message)
        Application.notification.notify(
            AUTOSTART_SUPPRESSED_NOTIFICATION_ID,
            NotificationCompat.Builder(service, channelId)
                .setSmallIcon(R.drawable.ic_stat_power)
                .setColor(0xFF293CA0.toInt())
                .setContentTitle(service.getString(title))
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(
                    PendingIntent.getActivity(
                        service,
                        0,
                        Intent(service, MainActivity::class.java)
                            .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                        pendingIntentFlags,
                    ),
                )
                .build(),
        )
    }

    @Synchronized
    private fun showForeground() {
        // Channel is read once so create, compare and post all use the same value, even if the
        // preference changes meanwhile.
        val targetChannelId = channelId
        createChannel()
        ServiceNotification.instance = this
        // E.g. shown "service" and target "service-hidden": the old notification is removed first,
        // then startForeground posts on the new channel.
        shownChannelId?.takeIf { it != targetChannelId }?.let {
            runCatching {
                ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
            }
        }
        shownChannelId = targetChannelId
        service.startForeground(ServiceNotification.NOTIFICATION_ID, buildNotification())
        Log.i(TAG, "уведомление показано на канале $targetChannelId")
    }

    // Compares two texts ignoring case and everything except letters and digits
    private fun String.sameText(other: String): Boolean = normalize() == other.normalize()

    /**
     * Keeps letters and digits in order, then lowercases, e.g. "A-1 b" becomes "a1b".
     */
    private fun String.normalize(): String = buildString {
        for (ch in this@normalize) {
            if (ch.isLetterOrDigit()) append(ch)
        }
    }.lowercase()

    /**
     * Creates the channel itself because this may run before any foreground notification exists.
     */
    fun showStatusNotification(@StringRes title: Int, @StringRes message: Int) {
        createChannel()
        val text = service.getString(message)
        Application.notification.notify(
            STATUS_NOTIFICATION_ID,
            NotificationCompat.Builder(service, channelId)
                .setSmallIcon(R.drawable.ic_stat_power)
                .setColor(0xFF293CA0.toInt())
                .setContentTitle(service.getString(title))
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(
                    PendingIntent.getActivity(
                        service,
                        0,
                        Intent(service, MainActivity::class.java)
                            .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                        pendingIntentFlags,
                    ),
                )
                .build(),
        )
    }

    companion object {

        private val HIDDEN_CHANNEL_ID = "service-hidden"
        private val VISIBLE_CHANNEL_ID = "service"

        private val QUIET_CHANNEL_ID = "service-quiet"

        /**
         * Distinct IDs keep the foreground, autostart and status notifications from replacing each
         * other.
         */
        private val NOTIFICATION_ID = 1
        private val AUTOSTART_SUPPRESSED_NOTIFICATION_ID = 2
        private val STATUS_NOTIFICATION_ID = 3
        private const val TAG = "A/ServiceNotification"

        /**
         * Read from the preference on each access, so a changed setting takes effect at the next
         * showForeground or createBuilder.
         */
        private val defaultChannelId: String
            get() = if (AppPrefs.isNotificationVisible()) {
                VISIBLE_CHANNEL_ID
            } else {
                HIDDEN_CHANNEL_ID
            }

        val channelId: String
            get() = defaultChannelId

        /**
         * True only between a showForeground and the matching release.
         */
        val isRunning: Boolean
            get() = current() != null

        val notificationsEnabled: Boolean
            get() =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) true
                else Application.notification.areNotificationsEnabled()

        val hasActiveNotification: Boolean
            get() = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                true
            } else {
                runCatching {
                    Application.notification.activeNotifications.any { it.id == NOTIFICATION_ID }
                }.getOrDefault(true)
            }

        val isChannelEnabled: Boolean
            get() {
                // Needs app notifications on and, on O and later, the visible channel not set to
                // IMPORTANCE_NONE.
                return NotificationManagerCompat.from(Application.context).areNotificationsEnabled() &&
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) true
                    else Application.notification.getNotificationChannel(VISIBLE_CHANNEL_ID)?.importance !=
                        android.app.NotificationManager.IMPORTANCE_NONE
            }

        /**
         * Shared by all instances so setStatusText works without a reference; blank input is
         * stored as null.
         */
        @Volatile
        private var statusOverride: String? = null

        @Volatile
        private var instance: ServiceNotification? = null

        fun current(): ServiceNotification? = instance

        /**
         * Runs showForeground on the main looper and waits up to two seconds for it; on timeout it
         * returns anyway, and failures are only logged.
         */
        fun reshowNotification() {
            val current = current() ?: return
            val done = CountDownLatch(1)
            Handler(Looper.getMainLooper()).post {
                runCatching {
                    current.showForeground()
                }.onFailure {
                    Log.w(TAG, "перепоказ уведомления не удался", it)
                }
                done.countDown()
            }
            runCatching {
                done.await(2, TimeUnit.SECONDS)
            }
        }

        /**
         * Reposts right away if an instance exists; otherwise the override waits for the next
         * build.
         */
        fun setStatusText(text: String?) {
            statusOverride = text?.takeIf { it.isNotBlank() }
            current()?.postNotification()
        }

        /**
         * Android 12 and later require an explicit mutability flag; immutable is used from M,
         * where the flag exists.
         */
        private val pendingIntentFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE
            } else {
                0
            }
    }
}
