/*
 * Result callback for the settings launch: it re-reads the permission state through isGranted,
 * resumes the waiting continuation with that value, and then hands the shared holders to
 * cleanupSettingsCheck.
 */
package com.lannelio.crowdconnected.permissions

import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.DefaultLifecycleObserver
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class AppSettingsResultCallback(
    private val isGranted: () -> Boolean,
    private val cont: CancellableContinuation<Boolean>,
    private val destroyObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val launcher: Ref.ObjectRef<ActivityResultLauncher<Intent>?>,
    private val gateway: RegistryPermissionGateway
) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        // The returned ActivityResult is never inspected; only isGranted decides, so leaving
        // settings by any route reports the current state.
        val ok = isGranted()
        if (cont.isActive) cont.resume(ok)
        gateway.cleanupSettingsCheck(destroyObserver, launcher)
    }
}
