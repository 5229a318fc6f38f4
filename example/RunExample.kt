// The app's start under Robolectric (not a test: it asserts nothing). Android starts the
// Application and MainActivity, whose engine registers PlatformSettingsHandler; a client binds to
// VPNService and prints its alerts and log lines; then each line of the script (example/run.txt, or
// the file that the system property example.script names) is a host action, and what it brought
// back is printed.

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import com.garnonor.garnonor.MainActivity
import com.garnonor.garnonor.await
import com.garnonor.garnonor.callPlatform
import com.garnonor.garnonor.connectWifi
import com.garnonor.garnonor.idleUntil
import com.garnonor.garnonor.setPrefs
import com.garnonor.garnonor.crashlog.BoxService
import com.garnonor.garnonor.crashlog.ServiceBinder
import com.garnonor.garnonor.crashlog.SubscriptionCheck
import com.garnonor.garnonor.crashlog.VPNService
import constant.Alert
import constant.Status
import io.flutter.embedding.engine.dart.DartExecutor
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService
import standin.core.ShadowCoreService
import java.io.File
import java.time.Duration

/**
 * The verdict action runs SubscriptionCheck through GlobalScope.future, a delicate coroutines API,
 * so the class opts in.
 */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class RunExample {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup() takes the activity through create, start and resume, so it can take platform calls
     * and activity results before run begins.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The intent has no action, so VPNService.onBind hands it to BoxService and the cast below
     * holds; an intent carrying VpnService.SERVICE_INTERFACE would get the system binder and the
     * cast would fail.
     */
    private val intent = Intent(app, VPNService::class.java)
    /**
     * create() runs only onCreate; commands reach the service later, one per start action, through
     * startCommand.
     */
    private val vpn = Robolectric.buildService(VPNService::class.java, intent).create()
    private val binder = vpn.get().onBind(intent) as ServiceBinder
    /**
     * Raised before each startCommand, so the first command gets id 1 and each later one a new id.
     */
    private var startId = 0

    @Test
    fun run() {
        connectWifi()
        // A null prepare result means the user has already allowed the VPN, which openTun needs
        // before it builds the tun.
        ShadowVpnService.setPrepareResult(null)
        ShadowTrafficStats.setTotalTxBytes(0)
        ShadowTrafficStats.setTotalRxBytes(0)
        println("host: ${app.javaClass.name} and MainActivity started; Wi-Fi with internet active; the VPN allowed")
        // Registered before the script runs, so alerts from the first start are printed; an alert
        // type outside Alert's ordinals throws here, and broadcast logs that and goes on.
        binder.registerCallback(object : ServiceBinder.Callback {
            override fun onServiceAlert(type: Int, message: String?) = println("client: alert ${Alert.entries[type]} ${message ?: ""}")

            override fun onServiceWriteLog(message: String) = println("client: log $message")
        })
        val script = File(System.getProperty("example.script") ?: "example/run.txt")
        // Lines are trimmed first, so blank lines and lines starting with "#" after leading spaces
        // are skipped.
        for (line in script.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            // Splits into the action and the rest, with the rest left whole: "call setup {"a": 1}"
            // gives action "call" and rest "setup {"a": 1}".
            val words = line.split(" ", limit = 2)
            perform(words[0], words.getOrElse(1) { "" })
        }
        vpn.destroy()
    }

    private fun perform(action: String, rest: String) {
        // An empty rest gives [""], so args[0] always exists, but an action that reads args[1]
        // throws when only one word follows it.
        val args = rest.split(" ")
        when (action) {
            "call" -> call(args[0], rest.substringAfter(" ", ""))
            "pref" -> {
                val value = rest.substringAfter(" ", "").removeSurrounding("\"")
                // "@cfg.json" stores that file's text, "true" or "false" a Boolean, and anything
                // else, "3" included, a String.
                setPrefs(args[0] to when {
                    value.startsWith("@") -> File(value.substring(1)).readText()
                    value == "true" || value == "false" -> value.toBoolean()
                    else -> value
                })
            }
            "start" -> {
                BoxService.sendAutoStartIntent(rest == "auto")
                // Robolectric records started services instead of running them, so the intent is
                // taken off the queue here and delivered by hand with a new start id.
                val started = shadowOf(app).nextStartedService ?: return println("  nothing was started")
                vpn.withIntent(started).startCommand(0, ++startId)
                // Either end state counts, since a start can fail and leave the service stopped.
                settle(Status.Started, Status.Stopped)
            }
            "traffic" -> {
                val before = trafficText()
                ShadowTrafficStats.setTotalTxBytes(args[0].toInt())
                ShadowTrafficStats.setTotalRxBytes(args[1].toInt())
                // The next status message carries the change as this second's rate.
                val deadline = System.currentTimeMillis() + 3000
                // Polls in 10 ms steps for up to three seconds; if the text never changes, the old
                // text is printed.
                while (trafficText() == before && System.currentTimeMillis() < deadline) idle(0.01)
                println("  notification text: ${trafficText()}")
            }
            "stop-action" -> {
                // single() throws unless the foreground notification has exactly one action;
                // sending its PendingIntent stands for the user's tap.
                shadowOf(vpn.get()).lastForegroundNotification.actions.single().actionIntent.send()
                settle(Status.Stopped)
            }
            "reload" -> {
                val cores = ShadowCoreService.started.size
                BoxService.requestReload()
                // A reload counts as done only once a new core start is recorded past the count
                // taken before it.
                idleUntil("reload") { ShadowCoreService.started.size > cores }
                settle(Status.Started, Status.Stopped)
            }
            "screen" -> {
                // Any word other than "off" sends SCREEN_ON.
                app.sendBroadcast(Intent(if (rest == "off") Intent.ACTION_SCREEN_OFF else Intent.ACTION_SCREEN_ON))
                idle(0.5)
                println("  core watches: ${ShadowCoreService.started.lastOrNull()?.watches?.keys}")
            }
            "activity-result" -> {
                val request = shadowOf(activity).nextStartedActivityForResult
                // The pending request is taken off the queue even when its code does not match,
                // and is then dropped.
                if (request?.requestCode != args[0].toInt()) return println("  no request ${args[0]} is waiting")
                shadowOf(activity).receiveResult(request.intent, if (args[1] == "ok") Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            }
            "permission-result" -> {
                val granted = args[1] == "granted"
                // The manager's enabled flag is set to match before the callback, so code that
                // checks it agrees with the result; 0 is PERMISSION_GRANTED and -1 denied.
                shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(granted)
                activity.onRequestPermissionsResult(args[0].toInt(), arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(if (granted) 0 else -1))
            }
            "verdict" -> {
                // When the subscriptionCheckMain entrypoint runs, it answers on the channel with
                // the rest of the line as the result.
                DartExecutor.registerEntrypoint("subscriptionCheckMain") {
                    it.send("com.garnonor.app/subscription_check", "verdict", mapOf("result" to rest))
                }
                println("  SubscriptionCheck.run: ${GlobalScope.future(Dispatchers.IO) { SubscriptionCheck.run(app) }.await()}")
            }
            "wait" -> idle(rest.toDouble())
            "notifications" -> for (posted in app.getSystemService(NotificationManager::class.java)!!.activeNotifications) {
                val extras = posted.notification.extras
                println("  #${posted.id} [${posted.notification.channelId}] ${extras.getCharSequence("android.title")}" +
                    " | ${extras.getCharSequence("android.text")?.toString()?.replace("\t", "  ")} | ${extras.getCharSequence("android.subText")}")
            }
            else -> println("  unknown action")
        }
    }

    private fun trafficText() = app.getSystemService(NotificationManager::class.java)!!.activeNotifications
        .firstOrNull { it.id == 1 }?.notification?.extras?.getCharSequence("android.text")?.toString()?.replace("\t", "  ")

    private fun call(method: String, json: String) {
        // Blank JSON gives null arguments; otherwise each top-level key maps to its JSONObject
        // value, so nested objects stay JSONObjects, and malformed text throws and ends the run.
        val arguments = json.takeIf { it.isNotBlank() }?.let { text ->
            val obj = JSONObject(text)
            obj.keys().asSequence().associateWith { obj.get(it) }
        }
        val answer = activity.callPlatform(method, arguments)
        // The printer is attached before the wait, so an answer that arrives while idling is
        // printed, its value cut to 300 characters.
        answer.whenComplete { value, error -> println("  $method answered: ${error?.message ?: value.toString().take(300)}") }
        val deadline = System.currentTimeMillis() + 3000
        while (!answer.isDone && System.currentTimeMillis() < deadline) idle(0.01)
        if (!answer.isDone) println("  $method waits for its answer")
    }

    private fun settle(vararg states: Status) {
        // After the state matches, half a second more lets the messages and notifications that
        // follow it be processed before printing.
        idleUntil("state") { binder.status in states }
        idle(0.5)
        println("  state: ${binder.status}")
    }

    // The device's clock (SystemClock) moves with real time while the host idles.
    private fun idle(seconds: Double) {
        // Each pass moves the main looper on by the real time since the last pass, so the device
        // clock keeps pace with the wall clock. The do-while runs at least once, so idle(0.0)
        // still runs the tasks that are due; idle(0.01) takes about three 5 ms passes.
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        var last = System.currentTimeMillis()
        do {
            val now = System.currentTimeMillis()
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            Thread.sleep(5)
        } while (now < end)
    }
}
