/*
 * Under the provider's lock, stops the SDK while ignoring failures, releases the azimuth provider,
 * and clears the started flag and delegate.
 */
package com.lannelio.crowdconnected

import kotlinx.coroutines.sync.withLock

import net.crowdconnected.android.core.CrowdConnected

private suspend fun LanneLioCrowdConnectedLocationProvider.stopCrowdConnected() {
    lock.withLock {
        runCatching { CrowdConnected.stop() }
        azimuthProvider?.stop()
        azimuthProvider = null
        started = false
        lanneLioLocationProviderDelegate = null
    }
}
