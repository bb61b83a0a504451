/*
 * Result callback for a suspending permission request: computeRequestResult turns the launcher's
 * map of permission to granted flag into a PermissionResult that resumes the continuation, after
 * which cleanupRequest gets the shared holders.
 */
package com.lannelio.crowdconnected.permissions

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.DefaultLifecycleObserver
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class PermissionResultReceiver(
    private val cont: CancellableContinuation<PermissionResult>,
    private val gateway: RegistryPermissionGateway,
    private val startObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val destroyObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val launcher: Ref.ObjectRef<ActivityResultLauncher<Array<String>>?>
) : ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(result: Map<String, Boolean>) {
        if (cont.isActive) cont.resume(gateway.computeRequestResult(result))
        // Cleanup runs whether or not the resume happened, so the holders are passed on even when
        // a destroy or cancellation resumed the continuation first.
        gateway.cleanupRequest(startObserver, destroyObserver, launcher)
    }
}
