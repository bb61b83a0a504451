/*
 * When the observed lifecycle is destroyed, this passes the shared observer and launcher holders
 * to the gateway's cleanupSettingsCheck. It then reports false to the callback, which is the
 * callback form of ending an app-settings check.
 */
package com.lannelio.crowdconnected.permissions

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

class AppSettingsCallbackObserver(
    private val callback: (Boolean) -> Unit,
    private val destroyObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val launcher: Ref.ObjectRef<ActivityResultLauncher<Intent>?>,
    private val gateway: RegistryPermissionGateway
) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        gateway.cleanupSettingsCheck(destroyObserver, launcher)
        callback(false)
    }
}
