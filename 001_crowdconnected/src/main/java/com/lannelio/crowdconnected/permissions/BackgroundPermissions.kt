package com.lannelio.crowdconnected.permissions

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.annotation.MainThread
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner

/**
 * Utilities for background location permission flow.
 *
 * Helps to check current state and drive the proper
 * "Allow all the time" flow (including "open settings" on Android 11+).
 */
object BackgroundPermissions {

    /**
     * Checks if background location is currently granted.
     */
    fun isGranted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, PERM_BG_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * Request from an [androidx.fragment.app.FragmentActivity] host (coroutine version).
     * - Android 11+: opens app settings, waits until user returns, then checks status.
     * - Below Android 11: triggers system dialog for background permission.
     */
    @MainThread
    suspend fun requestWithActivity(activity: FragmentActivity): Boolean {
        // From Android 11 the system no longer shows a dialog for background location, so the user
        // is sent to app settings and the grant is read after they return.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PermissionHostFragment.obtain(activity).openAppSettingsAndCheck { isGranted(activity) }
        } else {
            // Ask using system dialog (below Android 11)
            PermissionHostFragment.obtain(activity).requestBgPermission()
        }
    }

    /**
     * Request from an [androidx.fragment.app.FragmentActivity] host (callback version).
     */
    @MainThread
    fun requestWithActivity(activity: FragmentActivity, callback: (Boolean) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The status is read again through isGranted after the user leaves settings, so the
            // callback reports the real state, not a dialog answer.
            PermissionHostFragment.obtain(activity).openAppSettingsAndCheck({ isGranted(activity) }, callback)
        } else {
            PermissionHostFragment.obtain(activity).requestBgPermission(callback)
        }
    }
    
    /**
     * Request from a Fragment/Compose host (coroutine version).
     * Uses ActivityResultRegistry (no FragmentActivity needed).
     * NOTE: On Android 11+ the status check needs a ComponentActivity; otherwise it reports not granted.
     */
    @MainThread
    suspend fun requestWithRegistry(
        registryOwner: ActivityResultRegistryOwner,
        owner: LifecycleOwner
    ): Boolean {
        // The gateway registers through the registry owner, so no FragmentActivity is needed here.
        val gateway = RegistryPermissionGateway(registryOwner, owner)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            gateway.openAppSettingsAndCheck {
                // Only a ComponentActivity is used as the context for the check; any other
                // registry owner reports false, even when permission was granted.
                val activity = registryOwner as? ComponentActivity
                if (activity == null) {
                    false
                } else {
                    isGranted(activity)
                }
            }
        } else {
            // Below Android 11 the system permission dialog is used, and its result is returned
            // directly.
            gateway.requestBgPermission()
        }
    }
    
    /**
     * Request from a Fragment/Compose host (callback version).
     * Uses ActivityResultRegistry (no FragmentActivity needed).
     */
    @MainThread
    fun requestWithRegistry(
        registryOwner: ActivityResultRegistryOwner,
        owner: LifecycleOwner,
        callback: (Boolean) -> Unit
    ) {
        val gateway = RegistryPermissionGateway(registryOwner, owner)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            gateway.openAppSettingsAndCheck({
                // Same rule as the coroutine version: a registry owner that is not a
                // ComponentActivity yields false.
                val activity = registryOwner as? ComponentActivity
                if (activity == null) {
                    false
                } else {
                    isGranted(activity)
                }
            }, callback)
        } else {
            gateway.requestBgPermission(callback)
        }
    }
}
