/*
 * On lifecycle destroy, this releases a pending background-permission request through the
 * gateway's shared cleanup and then reports false to a plain callback. The observer and launcher
 * arrive in mutable Ref holders, so cleanup reads their values at destroy time.
 */
package com.lannelio.crowdconnected.permissions

import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

/**
 * Lifecycle destroy listener that performs cleanup and reports false to the callback.
 */
class BgPermissionCallbackObserver(
    private val callback: (Boolean) -> Unit,
    private val destroyObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val launcher: Ref.ObjectRef<ActivityResultLauncher<String>?>,
    private val gateway: RegistryPermissionGateway
) : DefaultLifecycleObserver {

    override fun onDestroy(owner: LifecycleOwner) {
        RegistryPermissionGateway.cleanupBgRequest(
            destroyObserver,
            launcher,
            gateway
        )
        // This runs only after cleanup returns, so a callback that throws cannot skip the cleanup.
        callback(false)
    }
}
