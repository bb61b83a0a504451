/*
 * A function object that, when invoked, hands the shared start-observer, destroy-observer and
 * launcher holders of a permission request to the gateway's cleanupRequest.
 */
package com.lannelio.crowdconnected.permissions

import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.DefaultLifecycleObserver
import kotlin.jvm.internal.Ref

internal class PermissionRequestAbortHandler(
    private val startObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val destroyObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val launcher: Ref.ObjectRef<ActivityResultLauncher<Array<String>>?>,
    private val gateway: RegistryPermissionGateway
) : (Throwable?) -> Unit {
    /**
     * The cause is not read, so null and any throwable lead to the same cleanup.
     */
    override fun invoke(cause: Throwable?) {
        gateway.cleanupRequest(startObserver, destroyObserver, launcher)
    }
}
