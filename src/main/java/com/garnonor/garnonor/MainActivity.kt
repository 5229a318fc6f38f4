/*
 * A Flutter activity whose engine, after the default configuration, gets PlatformSettingsHandler
 * added as a plug-in.
 */
package com.garnonor.garnonor

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(PlatformSettingsHandler())
    }
}
