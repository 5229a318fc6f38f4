// STAND-IN for Flutter's embedding (io.flutter.*): an engine without a Dart VM, whose Dart side is
// code registered with DartExecutor.registerEntrypoint.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine(context: Context) {

    val dartExecutor = DartExecutor()

    val plugins = PluginRegistry(dartExecutor)

    fun destroy() {
        plugins.removeAll()
        dartExecutor.shutdown()
    }
}
