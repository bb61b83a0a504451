/*
 * Hosts runtime permission requests and a round trip to the app's system settings page inside a
 * UI-less fragment, and offers each one as a suspend call or a callback call. obtain returns the
 * fragment already attached under a fixed tag, or adds a new one synchronously. onCreate registers
 * two result launchers, and their handlers hand each result to the pending callback field and then
 * clear it. Only one permission request and one settings trip may be pending at a time, and a
 * second one throws. onDestroy finishes any pending caller with a negative result.
 */
package com.lannelio.crowdconnected.permissions

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class PermissionHostFragment : Fragment() {

    private lateinit var multiPermLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var settingsLauncher: ActivityResultLauncher<Intent>

    /**
     * The caller of the permission request in flight; while it is non-null, any new request is
     * rejected.
     */
    private var pendingMulti: ((PermissionResult) -> Unit)? = null
    private var pendingSettings: ((Boolean) -> Unit)? = null
    /**
     * Supplied by the caller and run on return from settings, because that result carries no
     * permission state.
     */
    private var settingsCheck: (() -> Boolean)? = null

    companion object {
        private const val TAG = "LanneLioPermissionHost"
        @MainThread
        fun obtain(activity: FragmentActivity): PermissionHostFragment {
            val fm = activity.supportFragmentManager
            // Reuses the fragment already attached under the tag, so launchers and pending state
            // are shared per activity.
            return (fm.findFragmentByTag(TAG) as? PermissionHostFragment)
                ?: PermissionHostFragment().also { f ->
                    fm.beginTransaction().add(f, TAG).setReorderingAllowed(true).commitNowAllowingStateLoss()
                }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        multiPermLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            val denied = results.filterValues { !it }.keys.toList()
            // Denied permissions for which no rationale may be shown count as permanently denied
            val permanently = denied.filter { !shouldShowRequestPermissionRationale(it) }
            // An empty map means the system cancelled the request, which grants nothing.
            pendingMulti?.invoke(PermissionResult(results.isNotEmpty() && denied.isEmpty(), denied, permanently))
            // Cleared after delivery so that the next request passes the in-progress check.
            pendingMulti = null
        }

        settingsLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // With no check registered, the result counts as not granted.
            val granted = settingsCheck?.invoke() ?: false
            pendingSettings?.invoke(granted)
            pendingSettings = null
            settingsCheck = null
        }
    }

    override fun onDestroy() {
        // The field is cleared before the callback runs, so a callback that starts a new request
        // is not rejected.
        pendingMulti?.let { cb -> pendingMulti = null; cb(PermissionResult(false, emptyList(), emptyList())) }
        pendingSettings?.invoke(false); pendingSettings = null; settingsCheck = null
        super.onDestroy()
    }

    @MainThread
    suspend fun request(perms: Array<String>): PermissionResult =
        suspendCancellableCoroutine { cont ->
            if (perms.isEmpty()) { cont.resume(PermissionResult(true, emptyList(), emptyList())); return@suspendCancellableCoroutine }
            if (pendingMulti != null) throw IllegalStateException("Permission request already in progress")
            // The isActive guard drops a result that arrives after the coroutine was cancelled.
            pendingMulti = { res -> if (cont.isActive) cont.resume(res) }
            multiPermLauncher.launch(perms)
            // Cancelling frees the slot so that a later request is not refused.
            cont.invokeOnCancellation { pendingMulti = null }
        }

    @MainThread
    fun request(perms: Array<String>, callback: (PermissionResult) -> Unit) {
        if (perms.isEmpty()) { callback(PermissionResult(true, emptyList(), emptyList())); return }
        if (pendingMulti != null) throw IllegalStateException("Permission request already in progress")
        pendingMulti = callback
        multiPermLauncher.launch(perms)
    }

    @MainThread
    suspend fun requestBgPermission(): Boolean {
        // Background location goes through the same path; true only if that single permission is
        // granted.
        val res = request(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
        return res.granted
    }

    @MainThread
    fun requestBgPermission(callback: (Boolean) -> Unit) {
        request(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) { res -> callback(res.granted) }
    }

    @MainThread
    suspend fun openAppSettingsAndCheck(isGranted: () -> Boolean): Boolean =
        suspendCancellableCoroutine { cont ->
            // As with permission requests, a second round-trip throws instead of overwriting the
            // first caller's callback.
            if (pendingSettings != null) throw IllegalStateException("Settings request already in progress")
            settingsCheck = isGranted
            pendingSettings = { ok -> if (cont.isActive) cont.resume(ok) }
            // Opens this app's details screen in system settings, chosen by its package name.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", requireContext().packageName, null))
            settingsLauncher.launch(intent)
            cont.invokeOnCancellation { pendingSettings = null; settingsCheck = null }
        }

    @MainThread
    fun openAppSettingsAndCheck(isGranted: () -> Boolean, callback: (Boolean) -> Unit) {
        // The callback variant keeps the same single-pending rule as the suspend variant.
        if (pendingSettings != null) throw IllegalStateException("Settings request already in progress")
        settingsCheck = isGranted
        pendingSettings = callback
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", requireContext().packageName, null))
        settingsLauncher.launch(intent)
    }
}
