/*
 * Handles CrowdConnected SDK start and location events for a suspended start call. The first start
 * outcome resumes the caller's continuation: success resumes with Unit, and failure resumes with
 * an exception. Location updates are mapped and posted to the provider's delegate on the main
 * dispatcher.
 */
package com.lannelio.crowdconnected

import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.locationProvider.model.LanneLioLocationProviderType

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.crowdconnected.android.core.Callback
import net.crowdconnected.android.core.ErrorCode
import net.crowdconnected.android.core.Location

internal class LanneLioStartSdkCallback(
    private val resumed: AtomicBoolean,
    private val cont: CancellableContinuation<Unit>,
    private val provider: LanneLioCrowdConnectedLocationProvider
) : Callback {

    override fun onStartSuccess(deviceId: String) {
        // The shared flag lets only the first of success or failure resume the continuation, since
        // a second resume would throw. A cancelled continuation is skipped.
        if (resumed.compareAndSet(false, true) && cont.isActive) {
            cont.resume(Unit) { _, _, _ -> }
        }
    }

    override fun onStartFailure(errorCode: ErrorCode) {
        // Falls back to the enum name when reading the message throws or yields null.
        val errorMessage = runCatching { errorCode.message }.getOrNull() ?: errorCode.name
        val error = LanneLioError.LocationProviderError(message = errorMessage)
        provider.lanneLioLocationProviderDelegate?.errorOccurred(error, LanneLioLocationProviderType.CrowdConnected)
        if (resumed.compareAndSet(false, true) && cont.isActive) {
            cont.resumeWithException(IllegalStateException("CrowdConnected start failed: $errorMessage"))
        }
    }

    override fun onUpdateLocation(location: Location) {
        if (!provider.started) return

        val lanneLioLocation = provider.mapLocation(location)
        provider.scope.launch(Dispatchers.Main.immediate) {
            provider.lanneLioLocationProviderDelegate?.positionDidChange(lanneLioLocation)
        }
    }
}
