package com.lannelio.crowdconnected.permissions

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.DefaultLifecycleObserver
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

/**
 * Implementation of [ActivityResultCallback] for background location permission requests.
 *
 * @property cont The [CancellableContinuation] to be resumed with the permission result.
 * @property destroyObserver A reference to the [DefaultLifecycleObserver] that will be removed during cleanup.
 * @property launcher A reference to the [ActivityResultLauncher] that will be unregistered during cleanup.
 * @property gateway The [RegistryPermissionGateway] instance that will perform the cleanup operation.
 */
internal class BgPermissionResultCallback(
    private val cont: CancellableContinuation<Boolean>,
    private val destroyObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val launcher: Ref.ObjectRef<ActivityResultLauncher<String>?>,
    private val gateway: RegistryPermissionGateway
) : ActivityResultCallback<Boolean> {

    /**
     * Called with the grant result; ok is false when the user denies or dismisses the request.
     */
    override fun onActivityResult(ok: Boolean) {
        // Resuming a continuation that is no longer active would throw, so a result arriving after
        // cancellation or destroy is dropped.
        if (cont.isActive) cont.resume(ok)
        // Cleanup runs after the resume, so the caller receives the result even if cleanup touches
        // the lifecycle observer or launcher.
        RegistryPermissionGateway.cleanupBgRequest(destroyObserver, launcher, gateway)
    }
}
