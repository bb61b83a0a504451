/*
 * On lifecycle destroy, this ends a suspended background-permission request by running the
 * gateway's shared cleanup and then resuming the waiting coroutine with false. The observer and
 * launcher come through Ref holders, so cleanup sees their current values.
 */
package com.lannelio.crowdconnected.permissions

import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

/**
 * Lifecycle destroy listener that performs cleanup and resumes the suspend continuation with false.
 */
class BgPermissionDestroyObserver(
    private val cont: CancellableContinuation<Boolean>,
    private val destroyObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val launcher: Ref.ObjectRef<ActivityResultLauncher<String>?>,
    private val gateway: RegistryPermissionGateway,
) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        RegistryPermissionGateway.cleanupBgRequest(
            destroyObserver,
            launcher,
            gateway,
        )
        // This skips continuations already resumed or cancelled, because resuming one a second
        // time throws IllegalStateException.
        if (cont.isActive) cont.resume(false)
    }
}
