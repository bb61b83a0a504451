/*
 * When invoked with a cause, stops the CrowdConnected SDK instance if one exists; runCatching
 * swallows any exception that stop throws.
 */
package com.lannelio.crowdconnected

import kotlinx.coroutines.CoroutineScope
import net.crowdconnected.android.core.CrowdConnected

internal class LanneLioCrowdConnectedLocationProviderStopSdkHandler(
    private val scope: CoroutineScope
) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        scope.runCatching {
            CrowdConnected.getInstance()?.stop()
        }
    }
}
