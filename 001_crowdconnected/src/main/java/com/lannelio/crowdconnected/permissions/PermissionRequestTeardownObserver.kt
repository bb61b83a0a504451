/*
 * Ends a suspended permission request when the observed lifecycle is destroyed: cleanupRequest
 * receives the start-observer, destroy-observer and launcher holders, then the continuation
 * resumes with a not-granted result.
 */
package com.lannelio.crowdconnected.permissions

import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class PermissionRequestTeardownObserver(
    private val cont: CancellableContinuation<PermissionResult>,
    private val perms: Array<String>,
    private val startObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val destroyObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val launcher: Ref.ObjectRef<ActivityResultLauncher<Array<String>>?>,
    private val gateway: RegistryPermissionGateway
) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        gateway.cleanupRequest(startObserver, destroyObserver, launcher)
        // Resumes only while the continuation is active, since a result callback or cancellation
        // may already have completed it; perms [X, Y] yields PermissionResult(false, [X, Y], []).
        if (cont.isActive) cont.resume(PermissionResult(false, perms.toList(), emptyList()))
    }
}
