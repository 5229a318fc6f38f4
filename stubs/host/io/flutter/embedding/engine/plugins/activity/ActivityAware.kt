// STAND-IN for Flutter's embedding (io.flutter.*).
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {

    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

/**
 * Flutter's binding can also remove listeners; here an added listener stays.
 */
class ActivityPluginBinding(val activity: Activity) {

    internal val activityResultListeners = mutableListOf<PluginRegistry.ActivityResultListener>()
    internal val permissionsResultListeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        activityResultListeners.add(listener)
    }

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionsResultListeners.add(listener)
    }
}
