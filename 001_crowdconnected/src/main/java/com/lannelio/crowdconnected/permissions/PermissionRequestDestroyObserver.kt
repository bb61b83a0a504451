/*
 * Destroy observer for the suspending permission request: it first hands the shared holders to
 * cleanupRequest, then resumes the waiting continuation with a result marking the request as not
 * granted.
 */
package com.lannelio.crowdconnected.permissions

import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class PermissionRequestDestroyObserver(
    private val cont: CancellableContinuation<PermissionResult>,
    private val perms: Array<String>,
    private val startObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val destroyObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val launcher: Ref.ObjectRef<ActivityResultLauncher<Array<String>>?>,
    private val gateway: RegistryPermissionGateway
) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        gateway.cleanupRequest(startObserver, destroyObserver, launcher)
        // For perms [A, B] the result is PermissionResult(false, [A, B], []); the isActive check
        // skips the resume if the result callback or cancellation already finished the
        // continuation.
        if (cont.isActive) cont.resume(PermissionResult(false, perms.toList(), emptyList()))
    }
}
