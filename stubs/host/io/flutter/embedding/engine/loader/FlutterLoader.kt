// STAND-IN for Flutter's embedding (io.flutter.*): there is no native library or app bundle to load.
package io.flutter.embedding.engine.loader

import android.content.Context

class FlutterLoader {

    @Volatile
    private var started = false

    fun startInitialization(applicationContext: Context) {
        started = true
    }

    fun ensureInitializationComplete(applicationContext: Context, args: Array<String>?) {
        check(started) { "ensureInitializationComplete must be called after startInitialization" }
    }

    fun findAppBundlePath(): String = "flutter_assets"
}
