// STAND-IN for the registrant that Flutter's tool generates from the app's pubspec: no Dart
// plug-in is known here, so none is registered.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {

    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
    }
}
