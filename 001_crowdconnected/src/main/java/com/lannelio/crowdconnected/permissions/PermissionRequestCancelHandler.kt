/*
 * When invoked, this passes the three shared holders of a permission request (start observer,
 * destroy observer and launcher) to the gateway's cleanupRequest.
 */
package com.lannelio.crowdconnected.permissions

import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.DefaultLifecycleObserver
import kotlin.jvm.internal.Ref

internal class PermissionRequestCancelHandler(
    private val startObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val destroyObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val launcher: Ref.ObjectRef<ActivityResultLauncher<Array<String>>?>,
    private val gateway: RegistryPermissionGateway
) : (Throwable?) -> Unit {
    /**
     * Whatever cause arrives, null included, the same cleanup runs and nothing is rethrown.
     */
    override fun invoke(cause: Throwable?) {
        gateway.cleanupRequest(startObserver, destroyObserver, launcher)
    }
}
