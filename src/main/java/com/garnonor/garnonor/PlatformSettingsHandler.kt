/*
 * Serves a Flutter method channel whose calls check and open Android system settings (battery
 * optimization exemption, notification permission and screens, vendor autostart screens) and also
 * return installed packages, app icons, TV detection and the Android ID. Calls arrive on a
 * background task queue, so any call that starts an activity posts that work to the attached
 * activity's UI thread. Two calls answer later: the battery request waits in pendingBatteryResult
 * until onActivityResult sees request code 44, and the notification request waits in
 * pendingPermissionResult until onRequestPermissionsResult sees code 45. The ActivityAware
 * callbacks set and clear the activity reference, and calls that need an activity answer false or
 * "blocked" while none is attached. Settings-opening calls try a list of intents in order and fall
 * back to the app details screen.
 */
package com.garnonor.garnonor

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.UiModeManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.core.app.ActivityCompat
import app.network.ServiceNotification
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.StandardMethodCodec
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream

/**
 * One instance is the plugin, the method-call handler and both result listeners, so the pending
 * results stored by onMethodCall are the ones its own callbacks complete.
 */
class PlatformSettingsHandler : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {

    /**
     * Builds an explicit intent that names one activity by package and class; nothing checks here
     * whether that activity exists, which is only found out when it is resolved or started.
     */
    private fun buildComponentIntent(packageName: String, className: String) =
        Intent().setComponent(ComponentName(packageName, className))

    /**
     * Targets the settings screen of the single notification channel whose id comes from
     * ServiceNotification.channelId, within this app's package.
     */
    private fun channelNotificationIntents(): List<Intent> {
        // Channel screens only exist from API 26 (O); the empty list lets callers fall through to
        // their next choice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return emptyList()
        val channelIntent =
            Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(
                    android.provider.Settings.EXTRA_APP_PACKAGE,
                    Application.context.packageName
                )
                .putExtra(
                    android.provider.Settings.EXTRA_CHANNEL_ID,
                    ServiceNotification.channelId
                )
        return listOf(channelIntent)
    }

    // Производитель (получатель) или бренд содержит одно из ожидаемых названий.
    private fun String.matchesAnyBrand(candidate: String, vararg expectedBrands: String): Boolean {
        // Plain substring matching on strings the caller has already lowercased, so manufacturer
        // "xiaomi" with brand "redmi" matches either name. An empty expectedBrands list gives
        // false.
        return expectedBrands.any { this.contains(it) || candidate.contains(it) }
    }

    @SuppressLint("InlinedApi")
    private fun shouldShowNotificationRationale(activity: Activity): Boolean {
        // Below API 33 there is no runtime notification permission to ask for, so false, which the
        // caller turns into "blocked".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        // Until AppPrefs records that a request was made, true, so the first request always goes
        // out. After that, the platform's rationale flag alone decides whether asking again is
        // allowed.
        if (!AppPrefs.isPermissionRequested()) return true
        return ActivityCompat.shouldShowRequestPermissionRationale(
            activity,
            Manifest.permission.POST_NOTIFICATIONS
        )
    }

    /**
     * Targets this package's app-level notification screen, and only from API 26 (O). Below that
     * the list is empty, so callers go straight to their fallback.
     */
    private fun getAppNotificationIntents(): List<Intent> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return emptyList()
        val appIntent =
            Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(
                    android.provider.Settings.EXTRA_APP_PACKAGE,
                    Application.context.packageName
                )
        return listOf(appIntent)
    }

    /**
     * Tries the intents in list order and returns true at the first one that starts without
     * throwing. Any exception, such as a missing or non-exported activity, moves on to the next.
     * With an empty or fully failing list it opens this package's app details screen. It returns
     * false only when that screen also fails. Callers run it on the UI thread.
     */
    private fun startFirstAvailableIntent(activity: Activity, intents: List<Intent>): Boolean {
        for (intent in intents) {
            try {
                activity.startActivity(intent)
                return true
            } catch (_: Exception) {
            }
        }
        // Fallback for all three settings-opening calls. Example: on an unlisted vendor the
        // autostart list is empty, so this screen opens directly.
        return try {
            activity.startActivity(
                Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${activity.packageName}")
                )
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Checks with the package manager, without starting anything, which vendor autostart intent
     * maps to an installed activity. It returns the first such intent, or null when none resolves
     * or the vendor is not listed. Only has_autostart_settings uses it; open_autostart_settings
     * starts the intents directly.
     */
    private fun findResolvableAutostartIntent(): Intent? {
        val pm = Application.packageManager
        return getAutostartIntents().firstOrNull { intent ->
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 added the ResolveInfoFlags overload and deprecated the int form; both
                // pass no flags.
                pm.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.resolveActivity(intent, 0)
            }) != null
        }
    }

    /**
     * One entry of the JSON array that get_installed_packages returns; the SerializedName keys are
     * the field names the Dart side receives.
     */
    data class AppItem(
        @SerializedName("package-name") val packageName: String,
        @SerializedName("name") val name: String,
        @SerializedName("is-system-app") val isSystemApp: Boolean
    )

    /**
     * Kept so onDetachedFromEngine can remove the handler from the same channel it was set on.
     */
    private var channel: MethodChannel? = null
    private var activity: Activity? = null
    /**
     * Holds at most one battery exemption call between launching the system dialog and
     * onActivityResult with code 44. It is written from the handler's background queue and from
     * the UI thread.
     */
    private var pendingBatteryResult: MethodChannel.Result? = null
    /**
     * Holds the notification permission call from the moment the request is posted until
     * onRequestPermissionsResult with code 45 takes and clears it.
     */
    private var pendingPermissionResult: MethodChannel.Result? = null

    companion object {
        /**
         * Shared instance used to serialize the AppItem list into the JSON string sent back.
         */
        val gson = Gson()

        /**
         * The strings are the call.method values the Dart side sends. onMethodCall compares
         * against them, so changing one breaks the matching Dart call, and any name not listed
         * gets notImplemented.
         */
        enum class MethodName(val methodName: String) {
            IsIgnoringBatteryOptimizations("is_ignoring_battery_optimizations"),
            RequestIgnoreBatteryOptimizations("request_ignore_battery_optimizations"),

            GetInstalledPackages("get_installed_packages"),
            GetPackagesIcon("get_package_icon"),
            IsTv("is_tv"),
            HasAutostartSettings("has_autostart_settings"),
            OpenAutostartSettings("open_autostart_settings"),
            SetSupportMessage("set_support_message"),
            SetServiceNotification("set_service_notification"),
            NotificationsEnabled("notifications_enabled"),
            RequestNotificationPermission("request_notification_permission"),
            OpenNotificationSettings("open_notification_settings"),
            OpenServiceChannelSettings("open_service_channel_settings"),
            GetAndroidId("get_android_id");
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Handler calls run on this background queue rather than the platform main thread. That is
        // why activity work is posted with runOnUiThread, and why the half-second sleep in
        // set_service_notification does not block the UI.
        val queue = binding.binaryMessenger.makeBackgroundTaskQueue()
        // The channel name must be the same string the Dart side opens.
        channel = MethodChannel(
            binding.binaryMessenger,
            "com.garnonor.app/platform",
            StandardMethodCodec.INSTANCE,
            queue
        ).also {
            it.setMethodCallHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Once the handler is removed, no further calls reach this instance.
        channel?.setMethodCallHandler(null)
    }

    /**
     * Registering on the binding is what routes request codes 44 and 45 back to this instance.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * The new activity after a configuration change comes with a new binding, so the listeners are
     * registered on it again.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * While no activity is attached, calls that need one answer false or "blocked" at once.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    /**
     * For code 44 this returns true, claiming the result even when nothing is pending; any other
     * code returns false and is left to other listeners. The call is answered true only for
     * RESULT_OK, so backing out of the dialog answers false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // 44 — код запроса исключения из оптимизации батареи
        if (requestCode == 44) {
            // Clearing before replying means a second result with code 44 finds nothing and cannot
            // answer twice.
            val pending = pendingBatteryResult ?: return true
            pendingBatteryResult = null
            // Keeps an exception thrown while replying from escaping the platform callback.
            runCatching {
                pending.success(resultCode == Activity.RESULT_OK)
            }
            return true
        }
        return false
    }

    /**
     * A return inside a branch leaves onMethodCall itself, always right after answering the call.
     */
    @SuppressLint("BatteryLife", "InlinedApi")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Dispatches on the wire name. Only get_installed_packages and get_package_icon turn
        // exceptions into channel errors.
        when (call.method) {
            MethodName.IsIgnoringBatteryOptimizations.methodName -> runCatching {
                // Before API 23 (M) there is no battery optimization, so the app counts as exempt.
                val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Application.powerManager.isIgnoringBatteryOptimizations(Application.context.packageName)
                } else {
                    true
                }
                result.success(granted)
            }

            MethodName.RequestIgnoreBatteryOptimizations.methodName -> {
                // Before API 23 there is nothing to request, so the call answers true at once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    result.success(true)
                    return
                }
                val currentActivity = activity
                if (currentActivity == null) {
                    result.success(false)
                    return
                }
                // The system dialog asking to exempt this package is addressed by a package: URI.
                // Its outcome comes back through onActivityResult with code 44.
                val intent = Intent(
                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${Application.context.packageName}")
                )
                // Stored before posting so onActivityResult can find it. It is cleared again if
                // the launch throws, so the call is answered exactly once. A call still waiting
                // is answered false, as when its launch fails, since this one takes its place.
                pendingBatteryResult?.let { runCatching { it.success(false) } }
                pendingBatteryResult = result
                // startActivityForResult has to run on the activity's UI thread, since this
                // handler runs on the background queue.
                currentActivity.runOnUiThread {
                    try {
                        @Suppress("DEPRECATION")
                        currentActivity.startActivityForResult(
                            intent,
                            44
                        )
                    } catch (e: Exception) {
                        // Cleared before answering so that a later code-44 result cannot answer
                        // this call a second time.
                        pendingBatteryResult = null
                        runCatching {
                            result.success(false)
                        }
                    }
                }
            }

            MethodName.GetAndroidId.methodName -> {
                runCatching {
                    // The value from secure settings is passed to Dart unchanged.
                    val id = android.provider.Settings.Secure.getString(
                        Application.context.contentResolver,
                        android.provider.Settings.Secure.ANDROID_ID
                    )
                    result.success(id)
                }
            }

            MethodName.SetSupportMessage.methodName -> {
                runCatching {
                    // A missing "text" argument yields null, which is passed to setStatusText as
                    // is.
                    val text = call.argument<String>("text")
                    ServiceNotification.setStatusText(text)
                    result.success(true)
                }
            }
            MethodName.SetServiceNotification.methodName -> {
                runCatching {
                    // While the service is not running, the call answers "stopped" and leaves the
                    // notification alone. Otherwise it asks for the notification to be shown
                    // again, waits, and answers "shown" or "hidden".
                    val state = if (!ServiceNotification.isRunning) {
                        "stopped"
                    } else {
                        ServiceNotification.reshowNotification()
                        // hasActiveNotification is read once, after 500 ms, so a notification that
                        // appears later than that is reported as "hidden".
                        Thread.sleep(500)
                        val shown = ServiceNotification.hasActiveNotification
                        android.util.Log.i(
                            "A/PlatformSettings",
                            "уведомление после переключения: показано=$shown",
                        )
                        if (shown) "shown" else "hidden"
                    }
                    result.success(state)
                }
            }
            MethodName.NotificationsEnabled.methodName -> {
                runCatching {
                    // Reports ServiceNotification.notificationsEnabled directly and never prompts
                    // the user.
                    result.success(ServiceNotification.notificationsEnabled)
                }
            }
            MethodName.RequestNotificationPermission.methodName -> {
                // The answer is "allowed" if notifications are already on. It is "blocked" when no
                // activity is attached or when the rationale check is false, which always holds
                // below API 33. Otherwise the permission is requested, and the final "allowed" or
                // "denied" comes from onRequestPermissionsResult. Example: on API 33 the first
                // call requests; after a denial, a later call whose rationale flag is false
                // answers "blocked".
                val currentActivity = activity
                if (ServiceNotification.notificationsEnabled) {
                    result.success("allowed")
                    return
                }
                val canShowRationale = currentActivity != null &&
                        shouldShowNotificationRationale(currentActivity)
                if (currentActivity == null || !canShowRationale) {
                    result.success("blocked")
                    return
                }
                // Recorded before asking, so every later call consults the platform rationale flag
                // instead of the first-time shortcut.
                AppPrefs.setPermissionRequested(true)
                // Stored before posting so that the permission callback with code 45 finds the
                // call.
                pendingPermissionResult = result
                currentActivity.runOnUiThread {
                    try {
                        // 45 — код запроса разрешения на уведомления
                        ActivityCompat.requestPermissions(
                            currentActivity,
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            45
                        )
                    } catch (e: Exception) {
                        // Cleared so that a later callback with code 45 cannot answer again after
                        // the "blocked" reply.
                        pendingPermissionResult = null
                        android.util.Log.w(
                            "A/PlatformSettings",
                            "не удалось спросить разрешение",
                            e,
                        )
                        runCatching {
                            result.success("blocked")
                        }
                    }
                }
            }

            MethodName.OpenNotificationSettings.methodName -> {
                // Opens the app notification screen, or the app details screen below API 26 or if
                // that fails, and answers whether either screen opened.
                val currentActivity = activity
                if (currentActivity == null) {
                    result.success(false)
                    return
                }
                currentActivity.runOnUiThread {
                    val opened = startFirstAvailableIntent(
                        currentActivity,
                        getAppNotificationIntents()
                    )
                    runCatching {
                        result.success(opened)
                    }
                }
            }

            // Tries the service channel screen first, then the app notification screen, then app
            // details.
            MethodName.OpenServiceChannelSettings.methodName -> {
                val currentActivity = activity
                if (currentActivity == null) {
                    result.success(false)
                    return
                }
                currentActivity.runOnUiThread {
                    val opened = startFirstAvailableIntent(
                        currentActivity,
                        channelNotificationIntents() + getAppNotificationIntents()
                    )
                    runCatching {
                        result.success(opened)
                    }
                }
            }

            MethodName.GetInstalledPackages.methodName -> {
                // The coroutine runs on GlobalScope's default dispatcher, so the handler returns
                // at once and the result is answered later from the coroutine.
                GlobalScope.launch {
                    runCatching {
                        val packages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // GET_PERMISSIONS fills requestedPermissions, which the INTERNET
                            // filter below reads. MATCH_UNINSTALLED_PACKAGES also lists packages
                            // that were removed but kept their data.
                            Application.packageManager.getInstalledPackages(PackageManager.PackageInfoFlags.of((PackageManager.GET_PERMISSIONS or PackageManager.MATCH_UNINSTALLED_PACKAGES).toLong()))
                        } else {
                            @Suppress("DEPRECATION")
                            Application.packageManager.getInstalledPackages(
                                PackageManager.GET_PERMISSIONS or PackageManager.MATCH_UNINSTALLED_PACKAGES
                            )
                        }
                        val packageList = mutableListOf<AppItem>()
                        packages.forEach {
                            // Packages without applicationInfo are skipped, and so is this app
                            // itself.
                            val applicationInfo = it.applicationInfo ?: return@forEach
                            if (it.packageName == Application.context.packageName) return@forEach
                            // Only packages that request INTERNET are kept, plus the "android"
                            // system package whatever it requests. Example: an app with no
                            // requested permissions is dropped, while a browser stays.
                            val isInternetApp = it.requestedPermissions?.contains("android.permission.INTERNET") == true
                            if (!isInternetApp && it.packageName != "android") return@forEach
                            val appItem = AppItem(
                                packageName = it.packageName,
                                name = applicationInfo.loadLabel(Application.packageManager).toString(),
                                isSystemApp = (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                            )
                            packageList.add(appItem)
                        }
                        // Sorting uses plain String order on the label, which is case-sensitive:
                        // "Zoom" sorts before "alpha".
                        if (packageList.size > 1) packageList.sortBy { it.name }
                        // The reply is a JSON string, not a list; any exception becomes the error
                        // code get_installed_packages carrying the exception message.
                        result.success(gson.toJson(packageList))
                    }.onFailure { result.error("get_installed_packages", it.message, null) }
                }
            }

            MethodName.GetPackagesIcon.methodName -> {
                runCatching {
                    // Arguments must be a map whose "packageName" value is a String. A wrong shape,
                    // or a package that is not installed, throws inside runCatching and is
                    // answered as an error.
                    val packageName = (call.arguments as Map<*, *>)["packageName"] as String
                    // The icon is drawn into an ARGB bitmap at its intrinsic size over the full
                    // canvas.
                    val drawable = Application.packageManager.getApplicationIcon(packageName)
                    // A drawable without an intrinsic size (-1) is drawn at one pixel.
                    val bitmap = Bitmap.createBitmap(
                        drawable.intrinsicWidth.coerceAtLeast(1),
                        drawable.intrinsicHeight.coerceAtLeast(1),
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(bitmap)
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                    drawable.draw(canvas)
                    val outputStream = ByteArrayOutputStream()
                    // PNG is lossless, so the quality of 100 has no effect. NO_WRAP makes the
                    // Base64 reply a single line without newlines.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                    result.success(Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP))
                }.onFailure { result.error("get_package_icon", it.message, null) }
            }

            MethodName.IsTv.methodName -> runCatching {
                // Either a television UI mode or the leanback feature is enough for the device to
                // count as a TV.
                val uiModeManager = Application.context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                val isTv = uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    Application.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                result.success(isTv)
            }

            MethodName.HasAutostartSettings.methodName -> runCatching {
                // Answers true only if some vendor autostart intent resolves; nothing is opened.
                result.success(findResolvableAutostartIntent() != null)
            }

            MethodName.OpenAutostartSettings.methodName -> {
                val currentActivity = activity
                if (currentActivity == null) {
                    result.success(false)
                    return
                }
                currentActivity.runOnUiThread {
                    // Unlike has_autostart_settings, the intents are started without resolving
                    // them first. An unlisted vendor gets the app details screen, and the call
                    // answers false only if that fails too.
                    val opened = startFirstAvailableIntent(currentActivity, getAutostartIntents())
                    runCatching { result.success(opened) }
                }
            }

            else -> result.notImplemented()
        }
    }

    // Экраны автозапуска по производителю в порядке приоритета.
    private fun getAutostartIntents(): List<Intent> {
        // Both values are lowercased so that the brand names below match regardless of case. The
        // when branches are checked top to bottom and the first matching vendor group wins. Within
        // a group, intents are tried in list order. Example: manufacturer "HUAWEI" with brand
        // "HONOR" selects the Huawei group.
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        return when {
            manufacturer.matchesAnyBrand(brand, "xiaomi", "redmi", "poco") -> listOf(
                buildComponentIntent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
            )

            // Three Huawei system manager screens are listed as alternatives, and
            // startFirstAvailableIntent stops at the first one that starts.
            manufacturer.matchesAnyBrand(brand, "huawei", "honor") -> listOf(
                buildComponentIntent(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                ),
                buildComponentIntent(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"
                ),
                buildComponentIntent(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"
                )
            )

            manufacturer.matchesAnyBrand(brand, "oppo", "realme") -> listOf(
                buildComponentIntent("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                buildComponentIntent("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                buildComponentIntent("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")
            )

            manufacturer.matchesAnyBrand(brand, "vivo", "iqoo") -> listOf(
                buildComponentIntent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                buildComponentIntent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
                buildComponentIntent("com.iqoo.secure", "com.iqoo.secure.safeguard.PurviewTabActivity")
            )

            manufacturer.matchesAnyBrand(brand, "oneplus") -> listOf(
                buildComponentIntent("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")
            )

            // On Samsung, the listed activities are battery screens, under two different package
            // names.
            manufacturer.matchesAnyBrand(brand, "samsung") -> listOf(
                buildComponentIntent("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
                buildComponentIntent("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity")
            )

            manufacturer.matchesAnyBrand(brand, "letv") -> listOf(
                buildComponentIntent("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")
            )

            manufacturer.matchesAnyBrand(brand, "meizu") -> listOf(
                buildComponentIntent("com.meizu.safe", "com.meizu.safe.security.HomeActivity")
            )

            manufacturer.matchesAnyBrand(brand, "asus") -> listOf(
                buildComponentIntent("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"),
                buildComponentIntent("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity")
            )

            else -> emptyList()
        }
    }

    /**
     * Only the activity reference is cleared; a call already stored in either pending field stays
     * there.
     */
    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * Code 45 is claimed with true even when nothing is pending; any other code returns false.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        if (requestCode != 45) {
            return false
        }
        val pending = pendingPermissionResult ?: return true
        pendingPermissionResult = null
        // grantResults are not read. The answer comes from
        // ServiceNotification.notificationsEnabled, so "allowed" means notifications are actually
        // enabled at this moment.
        val value = if (ServiceNotification.notificationsEnabled) {
            "allowed"
        } else {
            "denied"
        }
        runCatching {
            pending.success(value)
        }
        return true
    }
}
