// STAND-IN for Flutter's embedding (io.flutter.*): an engine's plug-ins, attached to the engine
// and, when they are ActivityAware, to the activity that shows it.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class PluginRegistry(messenger: BinaryMessenger) {

    private val binding = FlutterPlugin.FlutterPluginBinding(messenger)
    private val plugins = mutableListOf<FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    /**
     * Flutter's registry skips a plug-in class that is already added; here a duplicate is attached
     * again.
     */
    fun add(plugin: FlutterPlugin) {
        plugins.add(plugin)
        plugin.onAttachedToEngine(binding)
        activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    fun removeAll() {
        detachFromActivity()
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }

    fun attachToActivity(activity: Activity) {
        val newBinding = ActivityPluginBinding(activity)
        activityBinding = newBinding
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(newBinding) }
    }

    fun detachFromActivity() {
        activityBinding ?: return
        activityBinding = null
        plugins.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
    }

    /**
     * Both methods stop at the first listener that consumes the result, whereas Flutter's registry
     * calls every listener.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        activityBinding?.activityResultListeners.orEmpty().toList()
            .any { it.onActivityResult(requestCode, resultCode, data) }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
        activityBinding?.permissionsResultListeners.orEmpty().toList()
            .any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
}
