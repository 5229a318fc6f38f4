// STAND-IN for Flutter's embedding (io.flutter.*).
package io.flutter.plugin.common

import android.content.Intent

/**
 * Flutter's PluginRegistry also declares NewIntentListener, absent here.
 */
interface PluginRegistry {

    fun interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    fun interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }
}
