/*
 * Receives the launcher's map of permission name to granted flag and converts it with the
 * gateway's computeRequestResult. The converted result resumes the waiting continuation, and the
 * shared holders are then passed to cleanupRequest.
 */
package com.lannelio.crowdconnected.permissions

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.DefaultLifecycleObserver
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class PermissionResultCallback(
    private val cont: CancellableContinuation<PermissionResult>,
    private val gateway: RegistryPermissionGateway,
    private val startObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val destroyObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val launcher: Ref.ObjectRef<ActivityResultLauncher<Array<String>>?>
) : ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(result: Map<String, Boolean>) {
        // computeRequestResult is called only while the continuation is active, so a request
        // already destroyed or cancelled skips the conversion and is not resumed twice.
        if (cont.isActive) cont.resume(gateway.computeRequestResult(result))
        gateway.cleanupRequest(startObserver, destroyObserver, launcher)
    }
}
