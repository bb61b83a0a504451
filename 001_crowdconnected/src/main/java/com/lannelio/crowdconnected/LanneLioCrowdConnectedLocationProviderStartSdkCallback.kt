/*
 * Bridges the CrowdConnected SDK's start-up status callbacks into a suspended coroutine. Success
 * resumes it with Unit. A start-up failure or a runtime error first reports a
 * LocationProviderError to the provider's delegate and then resumes the coroutine with an
 * IllegalStateException.
 */
package com.lannelio.crowdconnected

import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.locationProvider.model.LanneLioLocationProviderType
import kotlinx.coroutines.CancellableContinuation
import net.crowdconnected.android.core.StatusCallback
import kotlin.coroutines.resumeWithException

class LanneLioCrowdConnectedLocationProviderStartSdkCallback internal constructor(
    private val cont: CancellableContinuation<Unit>,
    private val provider: LanneLioCrowdConnectedLocationProvider
) : StatusCallback {

    override fun onStartUpSuccess() {
        // The isActive check lets only the first status take effect. Later callbacks, or ones
        // arriving after cancellation, are ignored instead of resuming the continuation a second
        // time.
        if (cont.isActive) {
            // The empty cancellation handler means nothing extra is cleaned up if the coroutine is
            // cancelled while the resumption is being dispatched.
            cont.resume(Unit) { _, _, _ -> }
        }
    }

    override fun onStartUpFailure(reason: String) {
        if (cont.isActive) {
            val error = LanneLioError.LocationProviderError(message = reason)
            provider.lanneLioLocationProviderDelegate?.errorOccurred(
                error,
                LanneLioLocationProviderType.CrowdConnected
            )
            cont.resumeWithException(
                IllegalStateException("CrowdConnected start failed: $reason")
            )
        }
    }

    override fun onRuntimeError(error: String) {
        if (cont.isActive) {
            val locationError = LanneLioError.LocationProviderError(message = error)
            provider.lanneLioLocationProviderDelegate?.errorOccurred(
                locationError,
                LanneLioLocationProviderType.CrowdConnected
            )
            cont.resumeWithException(
                IllegalStateException("CrowdConnected runtime error: $locationError")
            )
        }
    }
}
