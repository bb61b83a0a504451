/*
 * Lets a host choose whether background location permission is requested. By default, every
 * request variant forwards to BackgroundPermissions, either through an activity or through an
 * activity-result registry tied to a lifecycle owner. Each route comes in a suspending form and a
 * callback form.
 */
package com.lannelio.crowdconnected

import androidx.activity.result.ActivityResultRegistryOwner
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.lannelio.crowdconnected.permissions.BackgroundPermissions

interface LanneLioBackgroundPermissionRequester {

    /**
     * Defaults to true; implementers may override it to return false.
     */
    fun shouldRequestBackground(): Boolean = true

    suspend fun requestBackgroundPermission(activity: FragmentActivity): Boolean {
        return BackgroundPermissions.requestWithActivity(activity)
    }

    fun requestBackgroundPermission(activity: FragmentActivity, callback: (Boolean) -> Unit) {
        BackgroundPermissions.requestWithActivity(activity, callback)
    }

    suspend fun requestBackgroundPermission(
        registryOwner: ActivityResultRegistryOwner,
        owner: LifecycleOwner
    ): Boolean {
        return BackgroundPermissions.requestWithRegistry(registryOwner, owner)
    }

    fun requestBackgroundPermission(
        registryOwner: ActivityResultRegistryOwner,
        owner: LifecycleOwner,
        callback: (Boolean) -> Unit
    ) {
        BackgroundPermissions.requestWithRegistry(registryOwner, owner, callback)
    }
}
