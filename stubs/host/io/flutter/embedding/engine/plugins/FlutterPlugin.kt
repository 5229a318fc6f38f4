// STAND-IN for Flutter's embedding (io.flutter.*).
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {

    /**
     * Carries only the messenger, unlike Flutter's binding, which also gives the application
     * context.
     */
    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)

    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)
}
