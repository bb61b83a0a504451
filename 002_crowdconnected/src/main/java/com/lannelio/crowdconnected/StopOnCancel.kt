package com.lannelio.crowdconnected

import kotlinx.coroutines.CoroutineScope

import net.crowdconnected.android.core.CrowdConnected

// Stops the SDK when the pending start is cancelled; stop failures are ignored.
private class StopOnCancel(private val scope: CoroutineScope) : (Throwable) -> Unit {
    /**
     * Runs on continuation cancellation, so it must not throw; the cause is unused.
     */
    override fun invoke(cause: Throwable) {
        scope.runCatching { CrowdConnected.stop() }
    }
}
