/*
 * Ends a callback-based permission request when its lifecycle owner is destroyed. The cleanup call
 * comes before the callback, so the callback only runs after the gateway has received the shared
 * holders.
 */
package com.lannelio.crowdconnected.permissions

import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

/**
 * Callback-style destroy observer: after cleanupRequest releases the registrations, the request
 * is reported as denied for every permission.
 */
class PermissionRequestFinishObserver(
    private val callback: (PermissionResult) -> Unit,
    private val perms: Array<String>,
    private val startObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val destroyObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val launcher: Ref.ObjectRef<ActivityResultLauncher<Array<String>>?>,
    private val gateway: RegistryPermissionGateway
) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        gateway.cleanupRequest(startObserver, destroyObserver, launcher)
        // The callback is invoked unconditionally on each destroy delivered to this observer; for
        // perms [A] it receives PermissionResult(false, [A], []).
        callback(PermissionResult(false, perms.toList(), emptyList()))
    }
}
