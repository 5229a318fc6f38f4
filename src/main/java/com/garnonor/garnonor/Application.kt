/*
 * Keeps the running Application in a static field once it is created and serves system services
 * and the user-unlock check through it. Each getter looks its service up again on every read, and
 * reading any of them before onCreate has set context throws, because the lateinit field is still
 * empty.
 */
package com.garnonor.garnonor

import android.app.NotificationManager
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.PowerManager
import androidx.core.content.ContextCompat
import androidx.core.os.UserManagerCompat

class Application : android.app.Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        lateinit var context: Application

        /**
         * The !! throws if the lookup returns null.
         */
        val connectivity: ConnectivityManager
            get() = ContextCompat.getSystemService(context, ConnectivityManager::class.java)!!

        val notification: NotificationManager
            get() = ContextCompat.getSystemService(context, NotificationManager::class.java)!!

        val packageManager: PackageManager
            get() = context.packageManager

        val powerManager: PowerManager
            get() = ContextCompat.getSystemService(context, PowerManager::class.java)!!

        // Credential-encrypted storage, and the preferences in it, can be read only once the user
        // has unlocked the device after boot.
        fun isUserUnlocked(): Boolean = UserManagerCompat.isUserUnlocked(context)
    }
}
