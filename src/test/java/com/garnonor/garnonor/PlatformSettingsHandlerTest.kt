/*
 * Calls MainActivity's platform channel from a Robolectric activity and checks each answer against
 * state set on shadows: the power manager, package manager, UI mode, notification manager, secure
 * settings and started activities. Methods that wait for the user, such as the battery
 * optimisation request and the notification permission, are sent with callPlatform first. The test
 * then idles the main looper until the activity's request appears, feeds a result back, and only
 * after that awaits the future. The After hook releases the current ServiceNotification and clears
 * its status text, so neither remains current in the next test.
 */
package com.garnonor.garnonor

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import androidx.lifecycle.MutableLiveData
import app.garnonor.com.R
import app.network.ServiceNotification
import com.garnonor.garnonor.crashlog.VPNService
import constant.Status
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PlatformSettingsHandlerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val notifications = context.getSystemService(NotificationManager::class.java)

    @After
    fun releaseNotification() {
        ServiceNotification.current()?.release()
        ServiceNotification.setStatusText(null)
    }

    /**
     * Blocks until the answer arrives. A failing call surfaces as the exception the handler
     * answered with.
     */
    private fun call(method: String, arguments: Any? = null) = activity.callPlatform(method, arguments).await()

    /**
     * Registers a package with the given label and requested permissions in the shadow package
     * manager.
     */
    private fun install(name: String, label: String, vararg permissions: String) =
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            requestedPermissions = arrayOf(*permissions)
            applicationInfo = ApplicationInfo().apply {
                packageName = name
                nonLocalizedLabel = label
            }
        })

    @Test
    fun batteryOptimizationsAreReadAndRequested() {
        assertEquals(false, call("is_ignoring_battery_optimizations"))
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)
        assertEquals(true, call("is_ignoring_battery_optimizations"))

        val answer = activity.callPlatform("request_ignore_battery_optimizations")
        // The request is started asynchronously, so the main looper is idled until the
        // activity-for-result appears.
        while (shadowOf(activity).peekNextStartedActivityForResult() == null) shadowOf(android.os.Looper.getMainLooper()).idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(44, request.requestCode)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.action)
        // The future completes only after the result for request code 44 is delivered back to the
        // activity.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(true, answer.await())
    }

    @Test
    fun installedPackagesAreInternetAppsSortedByLabel() {
        install("com.alpha", "Zeta", Manifest.permission.INTERNET)
        install("com.zeta", "Alpha", Manifest.permission.INTERNET)
        // Neither of these asks for INTERNET, yet "android" is listed and "com.offline" is not.
        install("android", "Android System")
        install("com.offline", "Offline")
        val apps = JSONArray(call("get_installed_packages") as String)
        val names = (0 until apps.length()).map { apps.getJSONObject(it).getString("package-name") }
        // Ordered by label rather than package name, giving Alpha, Android System, Zeta. The app's
        // own package is left out.
        assertEquals(listOf("com.zeta", "android", "com.alpha"), names)
        assertEquals("Alpha", apps.getJSONObject(names.indexOf("com.zeta")).getString("name"))
        assertEquals(false, apps.getJSONObject(names.indexOf("com.zeta")).getBoolean("is-system-app"))
        assertFalse(context.packageName in names)
    }

    @Test
    fun packageIconIsBase64Png() {
        val bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
        // A 3 by 2 bitmap, so the base64 PNG round trip can be checked by its size.
        shadowOf(context.packageManager).setApplicationIcon("com.zeta", BitmapDrawable(context.resources, bitmap))
        val png = Base64.decode(call("get_package_icon", mapOf("packageName" to "com.zeta")) as String, Base64.NO_WRAP)
        val decoded = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(3 to 2, decoded.width to decoded.height)
        // A package that is not installed is answered with an error.
        assertThrows(MethodChannel.FlutterException::class.java) { call("get_package_icon", mapOf("packageName" to "com.missing")) }
    }

    @Test
    fun tvIsTheTelevisionModeOrLeanback() {
        assertEquals(false, call("is_tv"))
        // Either signal alone makes is_tv true: first the television UI mode, then, with the mode
        // back to normal, the leanback feature.
        shadowOf(context.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals(true, call("is_tv"))
        shadowOf(context.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals(true, call("is_tv"))
    }

    @Test
    fun autostartScreenOfTheMakerElseAppDetails() {
        // With the default maker there is no known autostart screen, so opening it falls back to
        // the app details screen and still answers true.
        assertEquals(false, call("has_autostart_settings"))
        assertEquals(true, call("open_autostart_settings"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Setting the maker alone keeps has_autostart_settings false until the maker's screen can
        // be resolved in the package manager.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Xiaomi")
        val screen = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        assertEquals(false, call("has_autostart_settings"))
        shadowOf(context.packageManager).addActivityIfNotPresent(screen)
        assertEquals(true, call("has_autostart_settings"))
        assertEquals(true, call("open_autostart_settings"))
        assertEquals(screen, shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun serviceNotificationIsReshownAndCarriesTheSupportMessage() {
        // Answers "stopped" while no service notification exists, and "shown" once one has been
        // built and given a profile.
        assertEquals("stopped", call("set_service_notification"))
        val service = Robolectric.setupService(VPNService::class.java)
        ServiceNotification(MutableLiveData(Status.Started), service).setProfile("Home", R.string.status_started)
        assertEquals("shown", call("set_service_notification"))

        // The support message shows as the subtext of the latest notification, and a blank text
        // removes it.
        call("set_support_message", mapOf("text" to "Write to support"))
        assertEquals("Write to support", subText())
        call("set_support_message", mapOf("text" to " "))
        assertEquals(null, subText())
    }

    private fun subText() =
        shadowOf(notifications).allNotifications.last().extras.getCharSequence("android.subText")?.toString()

    @Test
    fun notificationPermissionIsAskedOnceThenBlocked() {
        // While notifications are enabled, the request answers "allowed" without asking.
        assertEquals(true, call("notifications_enabled"))
        assertEquals("allowed", call("request_notification_permission"))

        shadowOf(notifications).setNotificationsEnabled(false)
        assertEquals(false, call("notifications_enabled"))
        val answer = activity.callPlatform("request_notification_permission")
        // The permission request is asynchronous. The looper is idled until the activity records
        // it with code 45, and that request is then answered.
        while (shadowOf(activity).lastRequestedPermission == null) shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(45, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(45, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
        assertEquals("denied", answer.await())
        // Asked before and the system gives no rationale: the user turned it down for good.
        assertEquals("blocked", call("request_notification_permission"))
    }

    @Test
    fun notificationSettingsOpenTheAppAndTheChannelScreens() {
        assertEquals(true, call("open_notification_settings"))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // The channel screen is opened for the service channel id.
        assertEquals(true, call("open_service_channel_settings"))
        val channel = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.action)
        assertEquals("service", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    }

    @Test
    fun androidIdAndUnknownMethods() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals("a1b2", call("get_android_id"))
        // A method name the handler does not know is answered as not implemented.
        assertThrows(MethodChannel.NotImplementedException::class.java) { call("reboot") }
    }
}
