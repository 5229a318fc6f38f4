package com.garnonor.garnonor

import android.net.NetworkCapabilities

object NetworkState {

    // Offline when there is no active network or it does not offer internet.
    fun isOffline(): Boolean {
        val connectivity = Application.connectivity
        val network = connectivity.activeNetwork ?: return true
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return true
        return !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
