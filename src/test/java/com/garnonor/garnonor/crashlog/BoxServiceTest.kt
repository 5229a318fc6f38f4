/*
 * Runs VPNService end to end under Robolectric with shadow core classes. Each test first writes
 * CONFIG, the options and the profile name into the Flutter preferences. It then starts the
 * service through RunningVpn and waits with idleUntil on binder status, log lines, alerts, posted
 * notifications or the shadow core's recorded state. The tests cover the tun that is built, the
 * foreground notification's content, how stop, revoke, reload and a close during start end the
 * core, the auto-start limits, and the static config helpers. The After hook stops a service still
 * running, so the next test starts from Stopped.
 */
package com.garnonor.garnonor.crashlog

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.RouteInfo
import android.net.TrafficStats
import android.os.UserManager
import app.core.Subscription
import app.garnonor.com.R
import com.garnonor.garnonor.AppPrefs
import com.garnonor.garnonor.Client
import com.garnonor.garnonor.RunningVpn
import com.garnonor.garnonor.connectWifi
import com.garnonor.garnonor.idleUntil
import com.garnonor.garnonor.setPrefs
import constant.Alert
import constant.Status
import io.nekohasekai.mobile.Mobile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService
import standin.core.ShadowCoreService
import standin.core.ShadowMobile
import standin.host.ShadowVpnServiceBuilder
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/**
 * One tun inbound with two addresses, MTU 1400, auto routing and one excluded range. A urltest
 * sits over two outbounds, one whose server resolves (localhost) and one whose server does not
 * (nothing.invalid).
 */
const val CONFIG = """{"inbounds":[{"type":"tun","mtu":1400,"address":["172.19.0.1/30","fdfe:dcba:9876::1/126"],
    "auto_route":true,"route_exclude_address":["192.168.0.0/16"]}],"outbounds":[{"type":"urltest","tag":"auto","outbounds":["Proxy_A","Proxy_B"]},
    {"type":"vless","tag":"Proxy_A","server":"localhost"},{"type":"vless","tag":"Proxy_B","server":"nothing.invalid"}]}"""

@RunWith(RobolectricTestRunner::class)
class BoxServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private var vpn: RunningVpn? = null

    @Before
    fun configure() {
        connectWifi()
        // The user has allowed the app's VPN.
        ShadowVpnService.setPrepareResult(null)
        // Traffic totals start at zero, so the tests decide when a non-zero sample appears.
        ShadowTrafficStats.setTotalTxBytes(0)
        ShadowTrafficStats.setTotalRxBytes(0)
        setPrefs("config_content" to CONFIG, "config_options" to """{"log":{"level":"warn"}}""", "profile_name" to "Home")
    }

    @After
    fun stop() {
        // Tests that already ended in Stopped, or started nothing, are left alone.
        vpn?.takeIf { it.binder.status != Status.Stopped }?.stop()
    }

    private fun start(): RunningVpn = RunningVpn().also {
        vpn = it
        // Started, and the wake lock, keepalive and watchdog that follow it.
        idleUntil("start") { it.binder.status == Status.Started && ShadowPowerManager.getLatestWakeLock()?.isHeld == true }
    }

    /**
     * The foreground notification as posted to the notification manager under id 1.
     */
    private fun shown(): Notification = notifications.getNotification(1)

    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    @Test
    fun startsFromThePreferencesAndOpensTheTun() {
        val vpn = start()
        val tun = ShadowVpnServiceBuilder.lastConfig
        assertEquals(1400, tun.mtu)
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876:0:0:0:0:1/126"), tun.addresses.map { it.toString() })
        // Each family's default route, and the excluded range kept out of the tun.
        assertEquals(
            listOf("0.0.0.0/0" to RouteInfo.RTN_UNICAST, "0:0:0:0:0:0:0:0/0" to RouteInfo.RTN_UNICAST, "192.168.0.0/16" to RouteInfo.RTN_THROW),
            tun.routes.map { it.destination.toString() to it.type },
        )
        assertEquals(listOf("172.19.0.2"), tun.dnsServers)
        assertTrue(vpn.logs.contains("core: stand-in core"))
        // Outbound lookups run in the background, so the Proxy_B line is awaited first. After
        // that, both results are checked: localhost resolves and nothing.invalid fails with rcode
        // 3.
        idleUntil("lookups") { vpn.logs.any { it.startsWith("outbound/Proxy_B") } }
        assertTrue(vpn.logs.any { it.startsWith("outbound/Proxy_A: localhost resolved to 127.0.0.1") })
        assertTrue(vpn.logs.contains("outbound/Proxy_B: nothing.invalid failed with rcode 3"))
        assertEquals(true, ShadowMobile.memoryLimit)
        // Waits until a lease start other than 0 has been stored.
        idleUntil("lease clock") { AppPrefs.leaseStart() != 0L }
        assertEquals("Home", shadowOf(vpn.service).lastForegroundNotification.text("android.title"))
    }

    @Test
    fun notificationShowsProfileSelectedServerAndTraffic() {
        start()
        // The subtext shows the selected outbound's tag with the underscore as a space, so Proxy_A
        // becomes Proxy A.
        idleUntil("status") { shown().text("android.subText") == "Proxy A" }
        assertEquals("Home", shown().text("android.title"))
        // The first sample, all zero, leaves the started text in place. Joining after the
        // notification, this subscription hears each sample once the notification has.
        val samples = CopyOnWriteArrayList<String>()
        val traffic = Subscription(Mobile.CommandStatus) { samples.add(it) }.apply { subscribe() }
        idleUntil("first sample") { samples.isNotEmpty() }
        traffic.unsubscribe()
        assertEquals("Connected", shown().text("android.text"))
        ShadowTrafficStats.setTotalTxBytes(2048)
        ShadowTrafficStats.setTotalRxBytes(3 shl 20)
        // From zero, 2048 bytes sent and 3 shl 20 = 3,145,728 received show as 2.00 KB/s and 3.00
        // MB/s, that is 2048/1024 and 3,145,728/1,048,576. The two parts are separated by a tab.
        idleUntil("traffic") { shown().text("android.text") == "↑ 2.00 KB/s\t↓ 3.00 MB/s" }
    }

    @Test
    fun screenOffStopsTheWatchesAndScreenOnStartsThem() {
        val vpn = start()
        val core = ShadowCoreService.started.last()
        // The shadow core holds watches 1 and 13 while the screen is on. Screen off removes them
        // all, and screen on brings back the same two.
        idleUntil("watches") { core.watches.keys == setOf(1, 13) }
        vpn.service.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idleUntil("screen off") { core.watches.isEmpty() }
        vpn.service.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idleUntil("screen on") { core.watches.keys == setOf(1, 13) }
    }

    @Test
    fun emptyOptionsStopTheServiceWithAnAlert() {
        // Empty options end the start with a single EmptyConfiguration alert, and the service
        // stops itself.
        setPrefs("config_options" to "")
        val vpn = RunningVpn().also { vpn = it }
        idleUntil("alert") { vpn.alerts.isNotEmpty() }
        assertEquals(listOf(Alert.EmptyConfiguration.ordinal), vpn.alerts)
        assertTrue(shadowOf(vpn.service).isStoppedBySelf)
    }

    @Test
    fun vpnNotAllowedStopsWithAnAlert() {
        // A non-null prepare intent means the VPN is not allowed, so the start ends with a
        // StartService alert and Stopped status.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.SETUP_VPN"))
        val vpn = RunningVpn().also { vpn = it }
        idleUntil("alert") { vpn.alerts.isNotEmpty() }
        assertEquals(listOf(Alert.StartService.ordinal), vpn.alerts)
        assertEquals(Status.Stopped, vpn.binder.status)
    }

    @Test
    fun stopActionStopsCoreTunNotificationAndService() {
        val vpn = start()
        val core = ShadowCoreService.started.last()
        // Fires the Stop action's pending intent the way a tap on the action would.
        shadowOf(vpn.service).lastForegroundNotification.actions.single().actionIntent.send()
        idleUntil("stop") { vpn.binder.status == Status.Stopped }
        assertTrue(core.closed)
        assertTrue(core.watches.isEmpty())
        assertTrue(shadowOf(vpn.service).isForegroundStopped)
        assertTrue(shadowOf(vpn.service).isStoppedBySelf)
        // The wake lock taken at start is released.
        assertEquals(false, ShadowPowerManager.getLatestWakeLock()!!.isHeld)
    }

    @Test
    fun stopWhileTheCoreStartsClosesTheNewCore() {
        val vpn = RunningVpn().also { vpn = it }
        // A client holds the core's start at its first outbound's log line.
        val reached = CountDownLatch(1)
        val release = CountDownLatch(1)
        vpn.binder.registerCallback(object : Client() {
            override fun onServiceWriteLog(message: String) {
                // Blocks the core's start thread until release is counted down, so the close
                // request arrives while the core is still starting.
                if (message.startsWith("outbound/Proxy_A")) reached.countDown().also { release.await() }
            }
        })
        idleUntil("core start") { reached.count == 0L }
        val core = ShadowCoreService.started.last()
        BoxService.requestClose()
        idleUntil("stop") { vpn.binder.status == Status.Stopped }
        // Status is already Stopped while the core is held. Once it finishes starting, that core
        // must be closed too, and status must stay Stopped.
        release.countDown()
        idleUntil("new core closed") { core.closed }
        assertEquals(Status.Stopped, vpn.binder.status)
    }

    @Test
    fun revokedVpnStops() {
        val vpn = start()
        vpn.service.onRevoke()
        idleUntil("stop") { vpn.binder.status == Status.Stopped }
        assertTrue(ShadowCoreService.started.last().closed)
    }

    @Test
    fun reloadRestartsTheCoreWithTheCurrentPreferences() {
        start()
        val first = ShadowCoreService.started.last()
        setPrefs("profile_name" to "Work")
        BoxService.requestReload()
        // Waits for a different core instance and Started status. The old core is then closed and
        // the title shows the new profile name.
        idleUntil("reload") { ShadowCoreService.started.last() !== first && vpn!!.binder.status == Status.Started }
        assertTrue(first.closed)
        idleUntil("title") { shown().text("android.title") == "Work" }
    }

    // An auto-start after a run that ended abnormally (true) or normally; the window opened that many minutes ago.
    private fun autoStart(abnormal: Boolean, windowOpenedMinutesAgo: Double = 0.0): RunningVpn {
        AppPrefs.setAutoStartFlag(abnormal)
        // Moves the stored run start back so the window looks that old. For example, 10.5 minutes
        // is 630,000 ms earlier.
        AppPrefs.setLastRunStart(AppPrefs.lastRunStart() - (windowOpenedMinutesAgo * 60_000).toLong())
        return RunningVpn(autoStart = true)
    }

    /**
     * With config_content empty, an auto-start that passes the limit ends in an alert, so that
     * alert marks the start as allowed.
     */
    private fun allowed(vpn: RunningVpn) = idleUntil("allowed start") { vpn.alerts.isNotEmpty() }

    @Test
    fun thirdAbnormalAutoStartIsSuppressedAndLockedStorageDefers() {
        setPrefs("config_content" to "")
        // Two abnormal starts in one window are both allowed.
        repeat(2) { allowed(autoStart(abnormal = true)) }
        // A window opened more than ten minutes ago is over: this start counts 1 again.
        allowed(autoStart(abnormal = true, windowOpenedMinutesAgo = 10.5))
        allowed(autoStart(abnormal = true))
        // At 9.5 minutes the window is still open, so this third abnormal start is suppressed and
        // posts notification 2.
        val third = autoStart(abnormal = true, windowOpenedMinutesAgo = 9.5)
        assertTrue(shadowOf(third.service).isStoppedBySelf)
        assertEquals(Status.Stopped, third.binder.status)
        // No logcat here, so the cause is unknown.
        assertEquals("Auto-start paused", notifications.getNotification(2).text("android.title"))
        assertEquals(app.getString(R.string.autostart_suppressed_text), notifications.getNotification(2).text("android.text"))
        assertEquals("UNKNOWN", AppPrefs.lastAutoStart())
        // A normal end resets the count, so the next abnormal start in the window counts 1.
        allowed(autoStart(abnormal = false))
        allowed(autoStart(abnormal = true))

        // With the user's storage locked, an auto-start request starts no service.
        shadowOf(app.getSystemService(UserManager::class.java)).setUserUnlocked(false)
        BoxService.sendAutoStartIntent(true)
        assertNull(shadowOf(app).nextStartedService)
        // The system restarts the service after its process died: no intent.
        val restarted = Robolectric.buildService(VPNService::class.java).create().get()
        // A null intent is answered by the service stopping itself.
        restarted.onStartCommand(null, 0, 1)
        assertTrue(shadowOf(restarted).isStoppedBySelf)
    }

    @Test
    fun boundClientsHearAlertsUntilTheyLeave() {
        setPrefs("config_options" to "")
        val vpn = RunningVpn().also { vpn = it }
        val other = Client()
        vpn.binder.registerCallback(other)
        // The RunningVpn's own callback is removed, so only the other client hears the alert.
        vpn.binder.unregisterCallback(vpn)
        idleUntil("alert") { other.alerts.isNotEmpty() }
        assertTrue(vpn.alerts.isEmpty())
        // After destroy, broadcast reaches no client, even one still registered.
        vpn.controller.destroy()
        vpn.binder.broadcast { it.onServiceWriteLog("after close") }
        assertTrue(other.logs.isEmpty())
    }

    @Test
    fun setupValidateAndBuildConfig() {
        BoxService.setupOnce()
        // setupOnce leaves stderr.log in the second folder recorded by ShadowMobile.
        assertTrue(File(ShadowMobile.folders[1], "stderr.log").exists())
        val config = File(app.cacheDir, "config.json").apply { writeText("""{"outbounds":[]}""") }
        // validateConfig answers an empty string for a valid file, and otherwise the error text
        // for a missing file or JSON that is not an object.
        assertEquals("", BoxService.validateConfig(config.path, app.cacheDir.path, false))
        assertEquals("open /nowhere.json: no such file or directory", BoxService.validateConfig("/nowhere.json", "", false))
        config.writeText("[1]")
        assertTrue(BoxService.validateConfig(config.path, "", false).contains("cannot be converted to JSONObject"))
        config.writeText("""{"outbounds":[]}""")
        // buildConfig2 merges the options object into the file's object, with the log key placed
        // after outbounds.
        assertEquals("""{"outbounds":[],"log":{"level":"warn"}}""", BoxService.buildConfig2(config.path, """{"log":{"level":"warn"}}"""))
    }
}
