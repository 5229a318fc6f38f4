/*
 * Runs a native tunnel core for an Android service and keeps it alive. onStartCommand applies a
 * crash guard to automatic starts, sets Starting, registers a close/reload receiver and launches
 * startService on an IO coroutine. startService reads and builds the config through Mobile,
 * creates and starts the core, and posts Started. It then takes a wake lock and starts a keepalive
 * ping loop and a subscription watchdog. stopService, stopAndAlert and serviceReload each close
 * the tun descriptor before the core, and the state LiveData shared with the binder and
 * notification records every step; the companion does one-time process setup of directories and
 * stderr.
 */
package com.garnonor.garnonor.crashlog

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import app.garnonor.com.R
import com.garnonor.garnonor.AppPrefs
import com.garnonor.garnonor.Application
import com.garnonor.garnonor.NetworkState
import constant.Alert
import constant.Status
import app.core.RunningCore
import app.network.LocalResolver
import network.NetworkMonitor
import app.network.NetworkRepair
import app.network.ServiceNotification
import io.nekohasekai.mobile.Handler
import io.nekohasekai.mobile.Mobile
import io.nekohasekai.mobile.PlatformInterface
import io.nekohasekai.mobile.Service as CoreService
import go.Seq
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.delay
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Holds the hosting Service for stopSelf, receiver registration and notifications, and hands
 * platformInterface to Mobile.newService. Its lifecycle methods set state.value directly, so they
 * must be called on the main thread, as LiveData requires for setValue.
 */
class BoxService(
    private val service: Service,
    private val platformInterface: PlatformInterface
) {

    companion object {
        private const val TAG = "A/BoxService"

        /**
         * Companion field, so it is shared by the whole process; once true, initialize returns at
         * once and the directories and stderr target stay fixed.
         */
        private var initialized = false

        /**
         * Set only by initialize; startService's debug dump reads it, which works because the
         * start coroutine calls initialize first.
         */
        private lateinit var workingDir: File

        /**
         * Gives the files, working and cache directories to Mobile.setup, then points the core's
         * stderr at a log file and records that path with GoCrashLog. initialized is set only at
         * the end, so an exception before that point leaves setup to be retried by the next call.
         */
        private fun initialize() {
            if (initialized) return

            val baseDir = Application.context.filesDir
            baseDir.mkdirs()

            // External app storage is used when findExternalDir proves it writable; otherwise the
            // working directory is files/working in internal storage.
            workingDir = findExternalDir() ?: File(baseDir, "working")

            workingDir.mkdirs()
            val tempDir = Application.context.cacheDir
            tempDir.mkdirs()

            Log.d(TAG, "base dir: ${baseDir.path}")
            Log.d(TAG, "working dir: ${workingDir.path}")
            Log.d(TAG, "temp dir: ${tempDir.path}")

            // Mobile.setup runs before redirectStderr and before startService creates any core.
            Mobile.setup(baseDir.path, workingDir.path, tempDir.path, false)
            // Если рабочая папка недоступна для stderr, пишем его во временную.
            val stderrPath: String? = try {
                val stderrFile = File(workingDir, "stderr.log").path
                Mobile.redirectStderr(stderrFile)
                stderrFile
            } catch (runtimeError: Throwable) {
                try {
                    val fallbackStderr = File(tempDir, "stderr.log").path
                    Mobile.redirectStderr(fallbackStderr)
                    fallbackStderr
                } catch (fallbackError: Throwable) {
                    Log.w(TAG, "redirectStderr failed", fallbackError)
                    null
                }
            }
            // If both redirections fail, GoCrashLog is not given a dump path and setup still
            // finishes.
            if (stderrPath != null) {
                GoCrashLog.setDumpPath(stderrPath)
            }

            initialized = true
        }

        // Внешняя папка годится, только если в неё удаётся записать пробный файл.
        private fun findExternalDir(): File? {
            // getExternalFilesDir returns null when no external storage is available; mkdirs or
            // write failures are caught and also give null, while a failed delete of the probe is
            // ignored because File.delete reports by return value.
            val externalDir = Application.context.getExternalFilesDir(null) ?: return null
            return try {
                externalDir.mkdirs()
                val probeFile = File(externalDir, ".write-probe")
                probeFile.writeText("ok")
                probeFile.delete()
                externalDir
            } catch (error: Throwable) {
                Log.w(TAG, "external working dir unusable: ${externalDir.path}", error)
                null
            }
        }

        /**
         * Pass-through to Mobile.buildConfig, the same call startService makes with the stored
         * content and options.
         */
        fun buildConfig2(path: String, options: String): String {
            return Mobile.buildConfig(path, options)
        }

        @Synchronized
        fun setupOnce() {
            initialize()
        }

        fun validateConfig(
            path: String,
            tempPath: String,
            debug: Boolean
        ): String {
            // Returns an empty string when Mobile.parse accepts the file, else the exception
            // message, or "invalid config" when that message is null; only Exception is caught, so
            // Errors propagate.
            return try {
                Mobile.parse(path, tempPath, debug)
                ""
            } catch (e: Exception) {
                Log.w(TAG, e)
                e.message ?: "invalid config"
            }
        }

        /**
         * The broadcast is limited to this app's package; a running instance's receiver turns it
         * into serviceReload.
         */
        fun requestReload() {
            Application.context.sendBroadcast(
                Intent("com.examplevpn.app.sfa.SERVICE_RELOAD").setPackage(Application.context.packageName)
            )
        }

        fun sendAutoStartIntent(autoStart: Boolean = false) {
            // Does nothing while user storage is locked, matching evaluateAutoStart's DEFER case.
            if (!Application.isUserUnlocked()) return
            // runBlocking blocks the caller until the intent is built on the IO dispatcher.
            val intent = runBlocking {
                withContext(Dispatchers.IO) {
                    Intent(Application.context, VPNService::class.java)
                        .putExtra("com.examplevpn.app.AUTO_START", autoStart)
                }
            }
            // On Android O and later a service started this way must call startForeground
            // promptly.
            ContextCompat.startForegroundService(Application.context, intent)
        }

        fun requestClose() {
            // The receiver maps this to stopService; stopForSubscription also uses it to stop the
            // tunnel from the watchdog coroutine.
            Application.context.sendBroadcast(
                Intent("com.examplevpn.app.SERVICE_CLOSE").setPackage(Application.context.packageName)
            )
        }
    }

    /**
     * Set only after start() returns with state still Starting, and cleared by every teardown
     * path; null means there is no running core to close.
     */
    private var core: CoreService? = null
    /**
     * The setter only stores the descriptor; every teardown closes it before closing the core.
     */
    private var tunDescriptor: ParcelFileDescriptor? = null

    /**
     * Created lazily and not reference-counted, so repeated acquires need only one release.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Both jobs run in GlobalScope and are bound to no lifecycle, so each stop path and onDestroy
     * must cancel them explicitly.
     */
    private var keepaliveJob: kotlinx.coroutines.Job? = null
    private var watchdogJob: kotlinx.coroutines.Job? = null

    /**
     * Observed by the binder and notification. It is written with value on the main thread and
     * postValue from IO threads. startService checks for Starting to detect a stop or reload that
     * arrived mid-start.
     */
    private val state = MutableLiveData(Status.Stopped)

    private val binder = ServiceBinder(state)

    private val notification = ServiceNotification(state, service)

    /**
     * Prevents a second registration in onStartCommand and a double unregister across stopService
     * and stopAndAlert.
     */
    private var receiverRegistered = false
    /**
     * Registered as not exported, so only broadcasts from inside the app reach it; onReceive runs
     * on the main thread, which stopService needs for state.value.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.examplevpn.app.SERVICE_CLOSE" -> {
                    stopService()
                }
                "com.examplevpn.app.sfa.SERVICE_RELOAD" -> {
                    serviceReload()
                }
            }
        }
    }

    /**
     * Callbacks from the core: status strings are only written to Logcat, log lines go to bound
     * clients, and null values are dropped.
     */
    private val handler = object : Handler {
        override fun updateStatus(status: String?) {
            if (status == null) return
            Log.d(TAG, "core status: $status")
        }

        override fun writeLog(message: String?) {
            if (message == null) return
            emitLog(message)
        }
    }

    /**
     * Read from AppPrefs during start and reused by serviceReload for its starting notification;
     * empty until a start reaches that step.
     */
    private var profileName: String = ""

    private suspend fun startService(fixAndroidStack: Boolean = false) {
        // Each stage has its own try, so a failure calls stopAndAlert with the matching Alert and
        // returns. fixAndroidStack is true only when called from serviceReload, where it adds a
        // one-second delay before the core starts.
        try {
            Log.d(TAG, "starting service")

            withContext(Dispatchers.Main) {
                notification.setProfile(profileName, R.string.status_starting)
            }
        } catch (e: Exception) {
            stopAndAlert(Alert.StartService, e.message)
            return
        }

        val assembledContent: String
        val assembledOptions: String
        try {
            assembledContent = AppPrefs.configContent()
            // Blank content or blank options end with the EmptyConfiguration alert rather than
            // StartService.
            if (assembledContent.isBlank()) {
                stopAndAlert(Alert.EmptyConfiguration)
                return
            }
            profileName = AppPrefs.profileName()
            assembledOptions = AppPrefs.configOptions()
            if (assembledOptions.isBlank()) {
                stopAndAlert(Alert.EmptyConfiguration)
                return
            }
        } catch (e: Exception) {
            stopAndAlert(Alert.StartService, e.message)
            return
        }

        val content: String
        try {
            content = Mobile.buildConfig(assembledContent, assembledOptions)
        } catch (e: Exception) {
            // A build failure is reported as EmptyConfiguration; if raising that alert throws, a
            // second call reports StartService with that error's message.
            try {
                Log.w(TAG, e)
                stopAndAlert(Alert.EmptyConfiguration)
            } catch (alertError: Exception) {
                stopAndAlert(Alert.StartService, alertError.message)
            }
            return
        }

        try {
            // With debug dump enabled, the built config overwrites current-config.json in
            // workingDir on every start.
            if (AppPrefs.debugDump()) {
                File(workingDir, "current-config.json").writeText(content)
            }
            withContext(Dispatchers.Main) {
                notification.setProfile(profileName, R.string.status_starting)
            }
        } catch (e: Exception) {
            stopAndAlert(Alert.StartService, e.message)
            return
        }

        try {
            val coreStamp = readCoreStamp()
            Log.i(TAG, "core stamp: $coreStamp")
            emitLog("core: $coreStamp")
        } catch (e: Exception) {
            stopAndAlert(Alert.StartService, e.message)
            return
        }

        try {
            // A non-empty value is the crash cause stored when onStartCommand suppressed an
            // auto-start; it is logged once and then cleared, and runCatching keeps both read and
            // clear from aborting the start.
            val prevAutoStart = runCatching { AppPrefs.lastAutoStart() }.getOrDefault("")
            if (prevAutoStart.isNotEmpty()) {
                emitLog("service: прошлый автозапуск был остановлен ($prevAutoStart)")
                runCatching { AppPrefs.setLastAutoStart("") }
            }
        } catch (e: Exception) {
            stopAndAlert(Alert.StartService, e.message)
            return
        }

        try {
            // The bind runs in its own coroutine and is not awaited, so the core may start before
            // it finishes.
            GlobalScope.launch(Dispatchers.IO) { NetworkRepair.bindToNonVpnNetwork() }
            NetworkMonitor.start()
        } catch (e: Exception) {
            stopAndAlert(Alert.StartService, e.message)
            return
        }

        try {
            // Registered before the core is created; both stop paths pass null only after the core
            // is closed.
            Mobile.registerLocalDNSTransport(LocalResolver)

            Mobile.setMemoryLimit(!AppPrefs.isLimitDisabled())
        } catch (e: Exception) {
            stopAndAlert(Alert.StartService, e.message)
            return
        }

        val newService: CoreService
        try {
            // A creation failure reports CreateService instead of StartService.
            newService = Mobile.newService(platformInterface, handler)
        } catch (e: Exception) {
            stopAndAlert(Alert.CreateService, e.message)
            return
        }

        try {
            if (fixAndroidStack) {
                delay(1000L)
            }
            // A state other than Starting means a stop happened during the steps above; the
            // unstarted core's gomobile reference is released through Seq.destroyRef and nothing
            // more runs.
            if (state.value != Status.Starting) {
                Seq.destroyRef(newService.refnum)
                return
            }
            // Отмечаем запуск ядра до start(); при штатной остановке флаг сбрасывается.
            AppPrefs.setAutoStartFlag(true)
            newService.start(content)
            // core is assigned only after start() returns, so teardown never closes a core that
            // failed to start. The stop teardown takes the same lock: a stop that came in during
            // start() found no core, so the new core and its tun are closed here instead.
            synchronized(this) {
                if (state.value != Status.Starting) {
                    getTunDescriptor()?.close()
                    setTunDescriptor(null)
                    newService.close()
                    return
                }
                core = newService

                // RunningCore gets the live core; every teardown detaches it before closing the
                // core.
                RunningCore.attach(newService)

                // postValue because this runs on an IO thread, so observers see Started shortly
                // after core is set.
                state.postValue(Status.Started)
            }

            withContext(Dispatchers.Main) {
                notification.setProfile(profileName, R.string.status_started)
            }
        } catch (e: Exception) {
            stopAndAlert(Alert.StartService, e.message)
            return
        }

        try {
            notification.start()
        } catch (e: Exception) {
            stopAndAlert(Alert.StartService, e.message)
            return
        }

        try {
            // Wake lock, keepalive and watchdog start only after a successful start; a failure
            // here still tears down the running core through stopAndAlert.
            acquireWakeLock()
            startKeepalive()
            startSubscriptionWatchdog()
        } catch (e: Exception) {
            stopAndAlert(Alert.StartService, e.message)
        }
    }

    // Раз в 30 секунд пингуем generate_204 через туннель. После трёх неудач подряд
    // при запущенном ядре и живой сети перезапускаем ядро, но не чаще раза в 3 минуты.
    private fun startKeepalive() {
        // Cancels any earlier loop first, so repeated calls leave exactly one loop. Each request
        // uses 10 s connect and read timeouts.
        keepaliveJob?.cancel()
        keepaliveJob = GlobalScope.launch(Dispatchers.IO) {
            var lastAck = SystemClock.elapsedRealtime()
            var strikes = 0
            var lastRepairMs = 0L
            while (isActive) {
                delay(30_000)
                val now = SystemClock.elapsedRealtime()
                // Example: a pass 30 000 ms after lastAck lies in 25 000..90 000, so a failure
                // counts; after a long doze the gap might be 300 000 ms, so the failure is ignored
                // and strikes reset to 0.
                val inWindow = (now - lastAck) in 25_000L..90_000L
                try {
                    val conn = URL("https://www.gstatic.com/generate_204")
                        .openConnection() as HttpURLConnection
                    conn.connectTimeout = 10_000
                    conn.readTimeout = 10_000
                    conn.requestMethod = "GET"
                    // Reading responseCode sends the request; any status, not only 204, counts as
                    // success and resets the strikes.
                    conn.responseCode
                    conn.disconnect()
                    lastAck = now
                    strikes = 0
                } catch (e: Throwable) {
                    // Неудача засчитывается, только если круг занял 25–90 секунд;
                    // иначе устройство, скорее всего, спало.
                    if (inWindow) {
                        strikes++
                        Log.d(TAG, "keepalive ping failed ($strikes): ${e.message}")
                        val nowMs = System.currentTimeMillis()
                        val hasNetwork = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            Application.connectivity.activeNetwork != null
                        else (Application.connectivity.activeNetworkInfo?.isConnected == true)
                        // Wall-clock cooldown; lastRepairMs starts at 0, so the first reload is
                        // never held back. After a reload at T the third strike comes near T+90 s,
                        // 90 000 is not above 180 000, so strikes keep growing and the reload
                        // fires on the first failing pass after T+180 s.
                        val cooldownOk = nowMs - lastRepairMs > 180_000L
                        // Without Started state or an active network, the strike is kept and the
                        // next failing pass tests again.
                        if (strikes >= 3 && state.value == Status.Started && hasNetwork && cooldownOk) {
                            Log.w(TAG, "keepalive: tunnel unresponsive, auto-reloading service")
                            emitLog("service: tunnel unresponsive, auto-reloading")
                            serviceReload()
                            lastRepairMs = nowMs
                            lastAck = now
                            strikes = 0
                        } else {
                            // lastAck advances on every counted failure, so the next window is
                            // measured from this pass.
                            lastAck = now
                        }
                    } else {
                        Log.d(TAG, "keepalive: круг занял ${now - lastAck} мс, отказ не в счёт: ${e.message}")
                        lastAck = now
                        strikes = 0
                    }
                }
            }
        }
    }

    private fun cancelKeepalive() {
        // Cancellation takes effect at the loop's next delay or isActive check; a blocking HTTP
        // request already in progress runs to its timeout.
        keepaliveJob?.cancel()
        keepaliveJob = null
    }

    // Каждые 15 минут перепроверяем подписку и срок аренды; по их итогам туннель может быть остановлен.
    private fun startSubscriptionWatchdog() {
        // Replaces any earlier watchdog. A 15-minute pass is skipped unless the state is Started
        // and the app is activated. A recheck runs when shouldRecheckLease allows it, and lease
        // expiry is then tested. Each stop ends this coroutine with return@launch and leaves the
        // teardown to the close broadcast.
        watchdogJob?.cancel()
        watchdogJob = GlobalScope.launch(Dispatchers.IO) {
            // Часы аренды запускаются при первом подключении.
            if (AppPrefs.leaseStart() == 0L) {
                AppPrefs.setLeaseStart(System.currentTimeMillis())
                AppPrefs.setLeaseElapsed(SystemClock.elapsedRealtime())
            }
            // Zero means no recheck yet in this coroutine, so shouldRecheckLease applies no
            // 45-minute gap; it resets whenever the watchdog restarts.
            var lastRecheckCheckAt = 0L

            while (isActive) {
                delay(900_000L)
                if (state.value != Status.Started || !AppPrefs.isActivated()) {
                    continue
                }
                val nowMs = SystemClock.elapsedRealtime()
                if (shouldRecheckLease(nowMs, lastRecheckCheckAt)) {
                    lastRecheckCheckAt = nowMs
                    when (SubscriptionCheck.run(service)) {
                        SubscriptionCheck.SubscriptionStatus.ACTIVE -> {
                            // Перепроверка подтвердила: окно аренды стартует с нуля.
                            AppPrefs.setLeaseStart(System.currentTimeMillis())
                            AppPrefs.setLeaseElapsed(SystemClock.elapsedRealtime())
                            // Clearing leaseValid forgets any earlier failed check, so the next
                            // UNAUTHORIZED or EXPIRED is again only deferred. UNKNOWN changes
                            // nothing, so an unconfirmed result neither extends nor ends the
                            // lease.
                            AppPrefs.setLeaseValid(0L)
                            emitLog("service: защищённое подключение подтверждено")
                        }
                        SubscriptionCheck.SubscriptionStatus.UNKNOWN -> {
                            emitLog("service: подтвердить защищённое подключение не удалось")
                        }
                        SubscriptionCheck.SubscriptionStatus.UNAUTHORIZED -> {
                            // The stop happens only on a second failure. The first stores its time
                            // in leaseValid and returns false; a later failing recheck, at least
                            // 45 minutes on, finds that time in the past.
                            if (isRecheckDue("вход не подтверждён")) {
                                stopForSubscription(
                                    "вход не действителен",
                                    R.string.subscription_signed_out_title,
                                    R.string.subscription_signed_out_text
                                )
                                return@launch
                            }
                        }
                        SubscriptionCheck.SubscriptionStatus.EXPIRED -> {
                            if (isRecheckDue("доступ не подтверждён")) {
                                stopForSubscription(
                                    "доступ прекращён",
                                    R.string.subscription_expired_title,
                                    R.string.subscription_expired_text
                                )
                                return@launch
                            }
                        }
                        else -> {}
                    }
                }
                // Tested on every Started pass even when no recheck ran, so a lease with no ACTIVE
                // result for over seven days stops the tunnel.
                if (isLeaseExpired()) {
                    stopForSubscription(
                        "защищённое подключение не подтверждено",
                        R.string.subscription_lease_title,
                        R.string.subscription_lease_text
                    )
                    return@launch
                }
            }
        }
    }

    private suspend fun stopAndAlert(type: Alert, message: String? = null) {
        // Teardown for failed starts. It clears the flags, stops the jobs and wake lock, and
        // closes tun and core, only logging close errors. It then unregisters DNS, stops
        // NetworkMonitor and finishes on the main thread. Unlike stopService it never passes
        // through Stopping.
        AppPrefs.setInitialized(false)
        AppPrefs.setAutoStartFlag(false)

        cancelKeepalive()
        cancelWatchdog()
        releaseWakeLock()
        tunDescriptor?.let {
            try {
                it.close()
            } catch (e: Throwable){
                Log.w(TAG, "closing tun descriptor failed", e)
            }
            tunDescriptor = null
        }
        RunningCore.detach()
        core?.let {
            try {
                it.close()
            } catch (e: Throwable){
                Log.w(TAG, "closing core failed", e)
            }
        }
        core = null
        // As in stopService, the DNS transport is unregistered only after the core is closed.
        Mobile.registerLocalDNSTransport(null)
        NetworkMonitor.shutdown()

        withContext(Dispatchers.Main) {
            if (receiverRegistered) {
                service.unregisterReceiver(receiver)
                receiverRegistered = false
            }
            notification.release()
            // Clients receive the enum ordinal, so reordering Alert changes the alert they decode.
            binder.broadcast { it.onServiceAlert(type.ordinal, message) }
            state.value = Status.Stopped
            service.stopSelf()
        }
    }

    // Показываем уведомление о причине остановки и просим сервис закрыться.
    private suspend fun stopForSubscription(reason: String, titleRes: Int, textRes: Int) {
        Log.w(TAG, "stopping tunnel: $reason")
        emitLog("service: $reason, туннель остановлен")
        withContext(Dispatchers.Main) {
            notification.showStatusNotification(titleRes, textRes)
        }
        // Only requests the close; the receiver's stopService does the teardown, so this returns
        // before the tunnel is down.
        requestClose()
    }

    private fun cancelWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = null
    }

    private fun stopService() {
        // Returns at once while Stopping or Stopped, so repeated close broadcasts are harmless.
        if (state.value == Status.Stopped || state.value == Status.Stopping) return
        state.value = Status.Stopping
        cancelKeepalive()
        cancelWatchdog()
        releaseWakeLock()
        if (receiverRegistered) {
            service.unregisterReceiver(receiver)
            receiverRegistered = false
        }
        notification.release()
        // Closing tun and core takes the instance lock that startService uses when it publishes
        // the core. The flags are cleared only after the core is closed, and Stopped is set back
        // on the main thread.
        GlobalScope.launch(Dispatchers.IO) {
            synchronized(this@BoxService) {
                val pfd = getTunDescriptor()
                if (pfd != null) {
                    pfd.close()
                    setTunDescriptor(null)
                }
                RunningCore.detach()
                val currentService = core
                if (currentService != null) {
                    try {
                        currentService.close()
                    } catch (e: Throwable) {
                        emitLog("service: error when closing: $e")
                    }
                }
                core = null
            }
            Mobile.registerLocalDNSTransport(null)
            NetworkMonitor.shutdown()
            AppPrefs.setInitialized(false)
            AppPrefs.setAutoStartFlag(false)
            withContext(Dispatchers.Main) {
                state.value = Status.Stopped
                service.stopSelf()
            }
        }
    }

    // Перепроверка не чаще раза в 45 минут и только если с начала аренды прошло 3 часа.
    private fun shouldRecheckLease(elapsedRealtime: Long, lastRecheckCheckAt: Long): Boolean {
        if (NetworkState.isOffline()) return false
        // Offline always answers false. Example: a recheck at elapsed 1 000 000 ms blocks the next
        // until 3 700 000 ms, since 45 minutes is 2 700 000 ms.
        if (lastRecheckCheckAt > 0L && elapsedRealtime - lastRecheckCheckAt < 45 * 60 * 1000L) return false
        val t0 = AppPrefs.leaseStart()
        // A lease that was never started always gets a recheck.
        if (t0 == 0L) return true
        // Lease age uses the wall clock: 3 h is 10 800 000 ms since leaseStart. Because ACTIVE
        // resets leaseStart, rechecks follow a success by at least three hours.
        if (System.currentTimeMillis() - t0 >= 3 * 60 * 60 * 1000L) return true
        return false
    }

    fun emitLog(message: String) {
        // Lines go only to clients registered with the binder, not to Logcat.
        binder.broadcast { it.onServiceWriteLog(message) }
    }

    // Срок аренды считается по большему из настенных и монотонных часов,
    // чтобы перевод времени назад его не продлевал.
    private fun isLeaseExpired(): Boolean {
        // Not activated or a zero leaseStart means never expired. Example: leaseStart eight days
        // ago gives wall 691 200 000 ms, above 604 800 000, so it is expired however small the
        // monotonic part is. A negative monotonic difference, as after a reboot, is clamped to 0.
        if (!AppPrefs.isActivated()) return false
        val t0 = AppPrefs.leaseStart()
        if (t0 == 0L) return false
        val wall = System.currentTimeMillis() - t0
        val rt0 = AppPrefs.leaseElapsed()
        val elapsed = if (rt0 > 0L) (SystemClock.elapsedRealtime() - rt0).coerceAtLeast(0L) else 0L
        return maxOf(wall, elapsed) > 7 * 24 * 60 * 60 * 1000L
    }

    // Частичный wake lock держит процессор, пока туннель работает.
    private fun acquireWakeLock() {
        // acquire() has no timeout, so the CPU stays on until releaseWakeLock; because the lock is
        // not reference-counted, a second start's acquire needs no second release.
        if (wakeLock == null) {
            wakeLock = Application.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "examplevpn:VPNService")
            wakeLock!!.setReferenceCounted(false)
        }
        wakeLock?.acquire()
    }

    private fun releaseWakeLock() {
        // Checks isHeld first; the lock object stays for reuse by the next acquire.
        wakeLock?.takeIf { it.isHeld }?.release()
    }

    /**
     * ALLOW proceeds with the start, SUPPRESS posts a notification and stops, and DEFER stops
     * without starting while storage is locked.
     */
    private enum class StartDecision { ALLOW, SUPPRESS, DEFER }

    // Считает подряд идущие аварийные запуски в 10-минутном окне;
    // с третьего автозапуск подавляется.
    private fun evaluateAutoStart(): StartDecision {
        // Locked storage defers before any prefs are read. With the guard inactive the counter
        // resets to 0. Otherwise a run within 600 000 ms of lastRunStart adds one to runCount, and
        // a later run opens a new window at 1. Counts 1 and 2 allow, the third suppresses, and any
        // exception allows.
        if (!Application.isUserUnlocked()) return StartDecision.DEFER
        return try {
            if (!AppPrefs.isGuardActive()) {
                AppPrefs.setRunCount(0)
                return StartDecision.ALLOW
            }
            val now = System.currentTimeMillis()
            val prev = AppPrefs.lastRunStart()
            val count = if (prev != 0L && (now - prev <= 600_000L)) {
                AppPrefs.runCount() + 1
            } else {
                AppPrefs.setLastRunStart(now)
                1
            }
            AppPrefs.setRunCount(count)
            Log.w(TAG, "previous run ended abnormally ($count of 3)")
            if (count < 3) StartDecision.ALLOW else StartDecision.SUPPRESS
        } catch (e: Throwable) {
            Log.w(TAG, "auto start guard failed", e)
            StartDecision.ALLOW
        }
    }

    /**
     * Never throws; any failure gives "unknown".
     */
    private fun readCoreStamp(): String = try {
        Mobile.coreStamp()
    } catch (e: Throwable) {
        "unknown"
    }

    fun getTunDescriptor(): ParcelFileDescriptor? = tunDescriptor

    fun setTunDescriptor(v: ParcelFileDescriptor?) {
        tunDescriptor = v
    }

    /**
     * Every bind gets the same binder, which shares this object's state LiveData.
     */
    fun onBind(intent: Intent): IBinder {
        return binder
    }

    fun onDestroy() {
        // Cancels the jobs, releases the wake lock and closes the binder; closing core and tun
        // belongs to the stop paths.
        cancelKeepalive()
        cancelWatchdog()
        releaseWakeLock()
        binder.close()
    }

    fun onRevoke() {
        // Revoking VPN permission goes through the normal stop path.
        stopService()
    }

    // Первая неудачная проверка только откладывает решение до следующей.
    private fun isRecheckDue(reason: String): Boolean {
        // A zero leaseValid means no earlier failure, so the current time is stored and false
        // returned. A later call finds that time in the past and returns true without overwriting
        // it.
        val recheckAt = AppPrefs.leaseValid()
        val now = System.currentTimeMillis()
        if (recheckAt > 0L && recheckAt <= now) return true
        AppPrefs.setLeaseValid(now)
        emitLog("service: $reason, перепроверю при следующей проверке")
        return false
    }

    fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // For a VPNService host, any network binding left by NetworkRepair is cleared on every
        // start command, even one that returns early.
        if (service is VPNService) NetworkRepair.clearBinding()
        if (intent == null) {
            Log.w(TAG, "service restarted by system after process death")
        }
        // A null intent is the system recreating the sticky service and counts as an auto start.
        // Any state other than Stopped ignores the command.
        if (state.value != Status.Stopped) return Service.START_STICKY
        val autoStart = intent == null || intent.getBooleanExtra("com.examplevpn.app.AUTO_START", false)
        if (autoStart) {
            when (evaluateAutoStart()) {
                StartDecision.SUPPRESS -> {
                    // The previous run's panic, if any, is stored first, so that it can name the cause.
                    GoCrashLog.captureCrash()
                    // classifyPreviousRun is given 600 000 ms, the same window the guard counts
                    // in.
                    val cause = GoCrashLog.classifyPreviousRun(600_000L)
                    Log.w(TAG, "auto start suppressed: previous runs ended abnormally ($cause)")
                    // Pref write failures are swallowed so the suppression notification is still
                    // shown.
                    try {
                        // Причина запоминается и попадает в журнал при следующем запуске.
                        AppPrefs.setInitialized(false)
                        AppPrefs.setAutoStartFlag(false)
                        AppPrefs.setLastAutoStart(cause.name)
                    } catch (e: Throwable) {}

                    // PROCESS_KILLED gets its own wording; every other cause uses the general
                    // suppressed text.
                    val (titleRes, textRes) = if (cause == GoCrashLog.CrashCause.PROCESS_KILLED) {
                        Pair(R.string.autostart_killed_title, R.string.autostart_killed_text)
                    } else {
                        Pair(R.string.autostart_suppressed_title, R.string.autostart_suppressed_text)
                    }
                    notification.showAutostartSuppressed(titleRes, textRes)

                    notification.release()
                    service.stopSelf()
                    // START_NOT_STICKY keeps the system from recreating the service after this
                    // stop.
                    return Service.START_NOT_STICKY
                }
                StartDecision.DEFER -> {
                    Log.w(TAG, "auto start deferred: user storage is locked")
                    notification.setProfile("", R.string.status_starting)
                    notification.release()
                    service.stopSelf()
                    return Service.START_NOT_STICKY
                }
                StartDecision.ALLOW -> {}
            }
        }
        // Set on the main thread before the coroutine runs, so a second start command returns
        // early and a stop during startup is visible to startService's Starting checks.
        state.value = Status.Starting
        val newFilter = IntentFilter().apply {
            addAction("com.examplevpn.app.SERVICE_CLOSE")
            addAction("com.examplevpn.app.sfa.SERVICE_RELOAD")
        }
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(service, receiver, newFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
            receiverRegistered = true
        }

        GlobalScope.launch(Dispatchers.IO) {
            // initialize runs here too, covering starts where setupOnce was never called; both
            // stop paths clear the initialized flag set here.
            AppPrefs.setInitialized(true)
            initialize()
            startService()
        }
        // START_STICKY asks the system to recreate the service after process death, which comes
        // back as a null intent.
        return Service.START_STICKY
    }

    /**
     * Used only by serviceReload with tryLock, so reloads never queue.
     */
    private val mutex = Mutex()

    fun serviceReload() {
        // Replaces tun and core without the stop paths' cleanup: the receiver, notification and
        // NetworkMonitor stay, and startService(true) starts new keepalive and watchdog jobs.
        // Keepalive can call this itself; the cancel runs inside the new coroutine, so only the
        // old loop ends.
        GlobalScope.launch(Dispatchers.IO) {
            // Повторный запрос, пока идёт перезагрузка, игнорируется.
            if (!mutex.tryLock()) return@launch
            try {
                cancelKeepalive()
                withContext(Dispatchers.Main) {
                    notification.setProfile(profileName, R.string.status_starting)
                }
                state.postValue(Status.Starting)
                val pfd = getTunDescriptor()
                if (pfd != null) {
                    pfd.close()
                    setTunDescriptor(null)
                }
                RunningCore.detach()
                val currentService = core
                if (currentService != null) {
                    try {
                        currentService.close()
                    } catch (e: Throwable) {
                        emitLog("service: error when closing: $e")
                    }
                }
                core = null
                startService(true)
            } finally {
                // Unlocked in finally, so a failed start still lets the next reload in;
                // startService reports its own failures through stopAndAlert.
                mutex.unlock()
            }
        }
    }
}
