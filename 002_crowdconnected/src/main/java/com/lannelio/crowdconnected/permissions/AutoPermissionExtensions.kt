/*
 * Starts location updates on a LanneLioCrowdConnectedLocationProvider once its missing runtime
 * permissions are granted, through four overloads: suspending or callback-driven, each hosted
 * either by a FragmentActivity or by an ActivityResultRegistryOwner. Every overload splits the
 * provider's missing permissions into a foreground set and background location. It asks for the
 * foreground set first, then background location, then Bluetooth enabling, and finally calls
 * startUpdatingLocation. A denial at either permission step calls onDenied and then onError, and
 * stops before updates start. A refused Bluetooth request only fires onBluetoothDisabled, and
 * startup continues. The callback overloads chain these steps through nested result callbacks and
 * hand the last two steps to the private helpers at the end.
 */
package com.lannelio.crowdconnected.permissions

import android.Manifest
import android.os.Build
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.lannelio.crowdconnected.LanneLioBackgroundPermissionRequester
import com.lannelio.crowdconnected.LanneLioCrowdConnectedLocationProvider
import com.lannelio.crowdconnected.bluetooth.BluetoothEnableGateway
import com.lannelio.crowdconnected.bluetooth.BluetoothUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Extensions that automate permission flow for CrowdConnected:
 * - Runtime permissions (foreground + optional background) are requested
 * - Optional Bluetooth enabling (best-effort)
 * - Then we call startUpdatingLocation(...)
 *
 * Coroutines:
 * - Suspend functions are safe to keep on background dispatchers. Permission-related work is hopped onto
 *   Dispatchers.Main.immediate only when needed (to show system dialogs via ActivityResult APIs).
 * - Callback-based functions MUST be called on the main thread (like Android UI APIs).
 */

// -----------------------------------------------------------------------------
// Suspending API (coroutines) - safe to call from any dispatcher.
// -----------------------------------------------------------------------------
/**
 * Start updates after:
 * - Requesting all missing runtime permissions via [PermissionHostFragment]
 * - Optionally requesting background location (if required and SDK>=Q)
 * - Optionally requesting Bluetooth enable (best-effort; may be denied by user or policies)
 *
 * Notes:
 * - Background location can only be requested after foreground permission is already granted.
 * - Bluetooth enabling is wired through [BluetoothEnableGateway].
 */
@AnyThread
suspend fun LanneLioCrowdConnectedLocationProvider.startWithAutoPermissions(
    owner: LifecycleOwner,
    activity: FragmentActivity,
    onDenied: (denied: List<String>, permanentlyDenied: List<String>) -> Unit = { _, _ -> },
    onBluetoothDisabled: () -> Unit = {},
    onError: (Throwable) -> Unit = {},
) {
    // Worked case: on API 29 with missing = [ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION],
    // needBg is true and front is [ACCESS_FINE_LOCATION]. Below API 29, needBg is false, yet
    // background location is still filtered out of front, so it is never requested there.
    val all = missingPermissions()
    val bg = Manifest.permission.ACCESS_BACKGROUND_LOCATION
    val needBg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && all.contains(bg)
    val front = all.filterNot { it == bg }


    // 1) Foreground permissions (batch): ask only what's missing
    if (front.isNotEmpty()) {
        // Main.immediate runs the block inline when the caller is already on the main thread and
        // dispatches to it otherwise; the permission result is the block's value.
        val res = withContext(Dispatchers.Main.immediate) {
            PermissionHostFragment.obtain(activity).request(front.toTypedArray())
        }
        if (!res.granted) {
            // onDenied runs before onError, so a caller using both sees the denied lists first;
            // returning here skips background, Bluetooth and start.
            onDenied(res.denied, res.permanentlyDenied)
            onError(IllegalStateException("Permissions denied: ${res.denied}"))
            return
        }
    }


    // 2) Background location on Android 10+ (requires foreground already granted)
    if (needBg && this is LanneLioBackgroundPermissionRequester && shouldRequestBackground()) {
        // Reached only once foreground permissions are held, either granted just now or already
        // before the call; this call is made on the caller's dispatcher, without a Main hop.
        val ok = this.requestBackgroundPermission(activity)
        if (!ok) {
            // A background denial carries no permanently-denied information, so that list is
            // passed empty.
            onDenied(listOf(bg), emptyList())
            onError(IllegalStateException("Background location not granted"))
            return
        }
    }


    // 3) Optional Bluetooth enabling (best-effort)
    if (BluetoothUtils.isBluetoothSupported(activity) && !BluetoothUtils.isBluetoothEnabled(activity)) {
        // Bluetooth support and state are checked against the activity here, whereas the registry
        // overloads check the provider's appContext.
        val btGateway = BluetoothEnableGateway(activity, owner)
        val enabled = withContext(Dispatchers.Main.immediate) {
            btGateway.requestEnableBluetooth()
        }
        if (!enabled) {
            // A refusal is only reported; execution falls through to step 4.
            onBluetoothDisabled()
            // Не фейлим — просто продолжаем
        }
    }

    // 4) Start updates
    withContext(Dispatchers.Main.immediate) {
        // This overload exposes no start callback, so an empty lambda is passed; startup success
        // is not signalled separately, and failures reach onError.
        startUpdatingLocation(
            owner,
            {},
            onError,
        )
    }
}


/**
 * Same four-step sequence as the activity overload, with three differences: permissions go through
 * a RegistryPermissionGateway built from registryOwner and owner, onDenied receives only the
 * denied list, and Bluetooth is checked against the provider's appContext rather than an activity.
 */
@AnyThread
suspend fun LanneLioCrowdConnectedLocationProvider.startWithAutoPermissions(
    owner: LifecycleOwner,
    registryOwner: ActivityResultRegistryOwner,
    onDenied: (List<String>) -> Unit = {},
    onBluetoothDisabled: () -> Unit = {},
    onError: (Throwable) -> Unit = {},
) {
    val all = missingPermissions()
    val bg = Manifest.permission.ACCESS_BACKGROUND_LOCATION
    val needBg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && all.contains(bg)
    val front = all.filterNot { it == bg }


    if (front.isNotEmpty()) {
        val gateway = RegistryPermissionGateway(registryOwner, owner)
        val res = withContext(Dispatchers.Main.immediate) {
            gateway.request(front.toTypedArray())
        }
        if (!res.granted) {
            onDenied(res.denied)
            onError(IllegalStateException("Permissions denied: ${res.denied}"))
            return
        }
    }

    // Skipped silently when the provider does not implement LanneLioBackgroundPermissionRequester or
    // shouldRequestBackground() is false; startup then continues without background access.
    if (needBg && this is LanneLioBackgroundPermissionRequester && shouldRequestBackground()) {
        // This form of requestBackgroundPermission takes the registry and lifecycle owner instead
        // of an activity.
        val ok = this.requestBackgroundPermission(registryOwner, owner)
        if (!ok) {
            onDenied(listOf(bg))
            onError(IllegalStateException("Background location not granted"))
            return
        }
    }

    if (BluetoothUtils.isBluetoothSupported(appContext) && !BluetoothUtils.isBluetoothEnabled(appContext)) {
        val btGateway = BluetoothEnableGateway(registryOwner, owner)
        val enabled = withContext(Dispatchers.Main.immediate) { btGateway.requestEnableBluetooth() }
        if (!enabled) {
            onBluetoothDisabled()
            // Не фейлим — просто продолжаем
        }
    }

    withContext(Dispatchers.Main.immediate) {
        startUpdatingLocation(
            owner,
            {},
            onError,
        )
    }
}

// -----------------------------------------------------------------------------
// Callback API (non-suspending) - MUST be called on the main thread.
// -----------------------------------------------------------------------------
/** Auto-permissions + optional Bluetooth for Activity flow (with callbacks) */
@JvmOverloads
@MainThread
fun LanneLioCrowdConnectedLocationProvider.startWithAutoPermissions(
    owner: LifecycleOwner,
    activity: FragmentActivity,
    onStarted: () -> Unit = {},
    onDenied: (List<String>, List<String>) -> Unit = { _, _ -> },
    onBluetoothDisabled: () -> Unit = {},
    onError: (Throwable) -> Unit = {},
) {
    // Nothing here switches threads, and each result callback continues the chain. The function
    // therefore returns before permissions are settled, and onStarted, passed on to
    // startUpdatingLocation, is the signal for the start.
    val all = missingPermissions()
    val bg = Manifest.permission.ACCESS_BACKGROUND_LOCATION
    val needBg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && all.contains(bg)
    val front = all.filterNot { it == bg }


    if (front.isNotEmpty()) {
        // Background location is requested inside the foreground result callback, so it is asked
        // for only after foreground access has been granted.
        PermissionHostFragment.obtain(activity).request(front.toTypedArray()) { res ->
            if (!res.granted) {
                onDenied(res.denied, res.permanentlyDenied)
                onError(IllegalStateException("Permissions denied: ${res.denied}"))
                // return@request leaves only the lambda, ending the chain without background,
                // Bluetooth or start.
                return@request
            }
            if (needBg && this is LanneLioBackgroundPermissionRequester && shouldRequestBackground()) {
                requestBackgroundPermission(activity) { ok ->
                    if (ok) checkBluetoothAndStart(activity, owner, this, onStarted, onError, onBluetoothDisabled)
                    else {
                        onDenied(listOf(bg), emptyList())
                        onError(IllegalStateException("Background location not granted"))
                    }
                }
            } else {
                checkBluetoothAndStart(activity, owner, this, onStarted, onError, onBluetoothDisabled)
            }
        }
    } else if (needBg && this is LanneLioBackgroundPermissionRequester && shouldRequestBackground()) {
        // Foreground access is already held here, so background location can be requested
        // directly; the condition repeats the one in the callback branch above.
        requestBackgroundPermission(activity) { ok ->
            if (ok) checkBluetoothAndStart(activity, owner, this, onStarted, onError, onBluetoothDisabled)
            else {
                onDenied(listOf(bg), emptyList())
                onError(IllegalStateException("Background location not granted"))
            }
        }
    } else {
        // Reached when nothing needs requesting or background does not apply; goes straight to
        // Bluetooth and start.
        checkBluetoothAndStart(activity, owner, this, onStarted, onError, onBluetoothDisabled)
    }
}


/** Auto-permissions + optional Bluetooth for Registry flow (with callbacks) */
@JvmOverloads
@MainThread
fun LanneLioCrowdConnectedLocationProvider.startWithAutoPermissions(
    owner: LifecycleOwner,
    registryOwner: ActivityResultRegistryOwner,
    onStarted: () -> Unit = {},
    onDenied: (List<String>) -> Unit = {},
    onBluetoothDisabled: () -> Unit = {},
    onError: (Throwable) -> Unit = {},
) {
    // Mirrors the activity callback overload. It differs in the gateway-based foreground request,
    // the registry form of requestBackgroundPermission, a single-list onDenied and the registry
    // Bluetooth helper.
    val all = missingPermissions()
    val bg = Manifest.permission.ACCESS_BACKGROUND_LOCATION
    val needBg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && all.contains(bg)
    val front = all.filterNot { it == bg }


    if (front.isNotEmpty()) {
        val gateway = RegistryPermissionGateway(registryOwner, owner)
        gateway.request(front.toTypedArray()) { res ->
            if (!res.granted) {
                onDenied(res.denied)
                onError(IllegalStateException("Permissions denied: ${res.denied}"))
                return@request
            }
            if (needBg && this is LanneLioBackgroundPermissionRequester && shouldRequestBackground()) {
                requestBackgroundPermission(registryOwner, owner) { ok ->
                    if (ok) checkBluetoothAndStartForRegistry(this, registryOwner, owner, onStarted, onError, onBluetoothDisabled)
                    else {
                        onDenied(listOf(bg))
                        onError(IllegalStateException("Background location not granted"))
                    }
                }
            } else {
                checkBluetoothAndStartForRegistry(this, registryOwner, owner, onStarted, onError, onBluetoothDisabled)
            }
        }
    } else if (needBg && this is LanneLioBackgroundPermissionRequester && shouldRequestBackground()) {
        requestBackgroundPermission(registryOwner, owner) { ok ->
            if (ok) checkBluetoothAndStartForRegistry(this, registryOwner, owner, onStarted, onError, onBluetoothDisabled)
            else {
                onDenied(listOf(bg))
                onError(IllegalStateException("Background location not granted"))
            }
        }
    } else {
        checkBluetoothAndStartForRegistry(this, registryOwner, owner, onStarted, onError, onBluetoothDisabled)
    }
}

// --- Private helpers (callbacks) ---

private fun checkBluetoothAndStart(
    activity: FragmentActivity,
    owner: LifecycleOwner,
    provider: LanneLioCrowdConnectedLocationProvider,
    onStarted: () -> Unit,
    onError: (Throwable) -> Unit,
    onBluetoothDisabled: () -> Unit,
) {
    // Shared tail of the activity callback flow. startUpdatingLocation is called on both branches:
    // after the Bluetooth result arrives, or immediately when Bluetooth is unsupported or already
    // enabled.
    if (BluetoothUtils.isBluetoothSupported(activity) && !BluetoothUtils.isBluetoothEnabled(activity)) {
        val btGateway = BluetoothEnableGateway(activity, owner)
        btGateway.requestEnableBluetooth { enabled ->
            if (!enabled) {
                onBluetoothDisabled()
                // all-good anyway
            }
            // Runs whatever enabled is, so a refused request delays the start but never blocks it.
            provider.startUpdatingLocation(owner, onStarted, onError)
        }
    } else {
        provider.startUpdatingLocation(owner, onStarted, onError)
    }
}

/**
 * Registry counterpart of checkBluetoothAndStart. The Bluetooth checks use provider.appContext
 * because no activity is available, and the enable request goes through a gateway built from
 * registryOwner and owner.
 */
private fun checkBluetoothAndStartForRegistry(
    provider: LanneLioCrowdConnectedLocationProvider,
    registryOwner: ActivityResultRegistryOwner,
    owner: LifecycleOwner,
    onStarted: () -> Unit,
    onError: (Throwable) -> Unit,
    onBluetoothDisabled: () -> Unit,
) {
    if (BluetoothUtils.isBluetoothSupported(provider.appContext) && !BluetoothUtils.isBluetoothEnabled(provider.appContext)) {
        val btGateway = BluetoothEnableGateway(registryOwner, owner)
        btGateway.requestEnableBluetooth { enabled ->
            if (!enabled) {
                onBluetoothDisabled()
            }
            // As in the activity helper, the start follows the Bluetooth result regardless of its
            // value.
            provider.startUpdatingLocation(owner, onStarted, onError)
        }
    } else {
        provider.startUpdatingLocation(owner, onStarted, onError)
    }
}
