package com.garnonor.garnonor

import android.net.NetworkCapabilities
import android.os.Build

object NetworkState {

    // Offline when there is no active network or it does not offer internet.
    fun isOffline(): Boolean {
        val connectivity = Application.connectivity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return connectivity.activeNetworkInfo?.isConnected != true
        val network = connectivity.activeNetwork ?: return true
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return true
        return !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
