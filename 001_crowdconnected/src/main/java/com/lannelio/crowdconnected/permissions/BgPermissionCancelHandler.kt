/*
 * This is a cancellation hook shaped as (Throwable?) -> Unit that runs the same gateway cleanup
 * the destroy observers use, releasing the held observer and launcher references.
 */
package com.lannelio.crowdconnected.permissions

import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.DefaultLifecycleObserver
import kotlin.jvm.internal.Ref

/**
 * Cancellation handler that delegates cleanup of background permission request resources.
 */
internal class BgPermissionCancelHandler(
    private val destroyObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val launcher: Ref.ObjectRef<ActivityResultLauncher<String>?>,
    private val gateway: RegistryPermissionGateway,
) : (Throwable?) -> Unit {
    /**
     * The cause is ignored: any cancellation, including one with a null cause, takes the same
     * path.
     */
    override fun invoke(cause: Throwable?) {
        RegistryPermissionGateway.cleanupBgRequest(
            destroyObserver,
            launcher,
            gateway,
        )
    }
}
