/*
 * A function object that, when invoked, passes the shared destroy-observer and launcher holders to
 * the gateway's cleanupSettingsCheck.
 */
package com.lannelio.crowdconnected.permissions

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.DefaultLifecycleObserver
import kotlin.jvm.internal.Ref

internal class AppSettingsCancelHandler(
    private val destroyObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    private val launcher: Ref.ObjectRef<ActivityResultLauncher<Intent>?>,
    private val gateway: RegistryPermissionGateway
) : (Throwable?) -> Unit {
    /**
     * The cause is ignored, so null or any throwable leads to the same cleanup.
     */
    override fun invoke(cause: Throwable?) {
        gateway.cleanupSettingsCheck(destroyObserver, launcher)
    }
}
