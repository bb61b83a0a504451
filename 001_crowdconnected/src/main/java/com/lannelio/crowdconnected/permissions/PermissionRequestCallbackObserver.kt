package com.lannelio.crowdconnected.permissions

import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

/**
 * Callback form of the permission request: on destroy it releases the registrations through
 * cleanupRequest and reports all permissions as denied.
 */
class PermissionRequestCallbackObserver(
    private val callback: (PermissionResult) -> Unit,
    private val perms: Array<String>,
    private val startObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val destroyObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val launcher: Ref.ObjectRef<ActivityResultLauncher<Array<String>>?>,
    private val gateway: RegistryPermissionGateway
) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        gateway.cleanupRequest(startObserver, destroyObserver, launcher)
        // Nothing here checks whether a result was already delivered, so this call is unguarded.
        callback(PermissionResult(false, perms.toList(), emptyList()))
    }
}
