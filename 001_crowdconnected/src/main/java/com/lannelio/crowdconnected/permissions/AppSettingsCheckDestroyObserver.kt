/*
 * Handles the destroy path of the suspending app-settings check: on destroy the shared holders go
 * to cleanupSettingsCheck first, then the waiting continuation resumes with false.
 */
package com.lannelio.crowdconnected.permissions

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class AppSettingsCheckDestroyObserver(
    private val cont: CancellableContinuation<Boolean>,
    private val destroyObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val launcher: Ref.ObjectRef<ActivityResultLauncher<Intent>?>,
    private val gateway: RegistryPermissionGateway
) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        gateway.cleanupSettingsCheck(destroyObserver, launcher)
        // Skips the resume once the continuation has been resumed or cancelled, because resuming
        // an already completed continuation throws.
        if (cont.isActive) cont.resume(false)
    }
}
