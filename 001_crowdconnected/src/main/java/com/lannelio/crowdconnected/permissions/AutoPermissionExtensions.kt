/*
 * Requests the location permissions that a LanneLioCrowdConnectedLocationProvider reports as
 * missing, then starts its location updates. There are four overloads: suspend or callback style,
 * each hosted by a FragmentActivity through PermissionHostFragment or by an
 * ActivityResultRegistryOwner through RegistryPermissionGateway. Each overload splits background
 * location off the missing list and requests the foreground permissions first. It asks for
 * background location only if the provider is a LanneLioBackgroundPermissionRequester that agrees,
 * then calls startUpdatingLocation. Any refusal calls onDenied, then onError with an
 * IllegalStateException, and stops, so updates never start after a denial.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspend variant: does not block threads, requests foreground permissions and starts updates on Main.immediate.
 * Works with PermissionHostFragment (no ActivityResultRegistryOwner required).
 */
@AnyThread
suspend fun LanneLioCrowdConnectedLocationProvider.startWithAutoPermissions(
    owner: LifecycleOwner,
    activity: FragmentActivity,
    onDenied: (denied: List<String>, permanentlyDenied: List<String>) -> Unit = { _, _ -> },
    onError: (Throwable) -> Unit = {}
) {
    // Read once at entry; every later decision in this call uses this snapshot.
    val missing = missingPermissions()

    // Background location is requested separately only on Android 10 (Q) and later; below that
    // needBg is false and the background step is skipped.
    val needBg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            missing.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    // Example: missing = [ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION] gives nonBg =
    // [ACCESS_FINE_LOCATION] and, on Q or later, needBg = true.
    val nonBg = missing.filterNot { it == Manifest.permission.ACCESS_BACKGROUND_LOCATION }

    // 1) Foreground permissions first
    if (nonBg.isNotEmpty()) {
        // Fragment lookup and the request run on the main thread; withContext then hands res back
        // to the caller's context.
        val res = withContext(Dispatchers.Main.immediate) {
            PermissionHostFragment.obtain(activity).request(nonBg.toTypedArray())
        }
        // The early return skips both the background request and the start, so a foreground denial
        // ends the flow.
        if (!res.granted) {
            onDenied(res.denied, res.permanentlyDenied)
            onError(IllegalStateException("Permissions denied: ${res.denied}"))
            return
        }
    }

    // 2) Background (separate flow)
    if (
        needBg &&
        this is LanneLioBackgroundPermissionRequester &&
        this.shouldRequestBackground()
    ) {
        // Not wrapped in withContext, so this runs in the caller's coroutine context, unlike the
        // foreground request.
        val ok = this.requestBackgroundPermission(activity)

        if (!ok) {
            // Only background was asked for here, so it is the single denied entry and
            // permanentlyDenied is always empty on this path.
            onDenied(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), emptyList())
            onError(IllegalStateException("Background location not granted"))
            return
        }
    }

    // 3) Start updates (on Main.immediate)
    withContext(Dispatchers.Main.immediate) {
        // onStarted is a no-op here, so the caller learns of success only by this suspend call
        // returning without onError having run.
        startUpdatingLocation(owner, onError = onError, onStarted = { })
    }
}

/**
 * Suspend variant with ActivityResultRegistryOwner (e.g. ComponentActivity/Fragment).
 * onDenied - a simpler signature: only `List<String> denied`.
 */
@AnyThread
suspend fun LanneLioCrowdConnectedLocationProvider.startWithAutoPermissions(
    owner: LifecycleOwner,
    registryOwner: ActivityResultRegistryOwner,
    onDenied: (denied: List<String>) -> Unit = {},
    onError: (Throwable) -> Unit = {}
) {
    // Same split as the FragmentActivity suspend variant; only the permission host and the
    // onDenied signature differ.
    val missing = missingPermissions()

    val needBg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            missing.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    val nonBg = missing.filterNot { it == Manifest.permission.ACCESS_BACKGROUND_LOCATION }

    if (nonBg.isNotEmpty()) {
        // A fresh gateway is built for each call from the registry owner and the lifecycle owner.
        val gateway = RegistryPermissionGateway(registryOwner, owner)
        val res = withContext(Dispatchers.Main.immediate) {
            gateway.request(nonBg.toTypedArray())
        }
        if (!res.granted) {
            // This onDenied has no permanently-denied list, so callers cannot tell the two kinds
            // of refusal apart through it.
            onDenied(res.denied)
            onError(IllegalStateException("Permissions denied: ${res.denied}"))
            return
        }
    }

    // Providers that are not LanneLioBackgroundPermissionRequester, or that decline through
    // shouldRequestBackground, start with foreground permissions only, even if background location
    // is missing.
    if (
        needBg &&
        this is LanneLioBackgroundPermissionRequester &&
        this.shouldRequestBackground()
    ) {
        // Requested with both owners, again in the caller's coroutine context.
        val ok = this.requestBackgroundPermission(registryOwner, owner)

        if (!ok) {
            onDenied(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            onError(IllegalStateException("Background location not granted"))
            return
        }
    }

    // Reached only when both permission steps passed or were skipped.
    withContext(Dispatchers.Main.immediate) {
        startUpdatingLocation(owner, onError = onError, onStarted = { })
    }
}

/**
 * Main-thread variant (no coroutines). Uses callbacks.
 * Works with PermissionHostFragment.
 */
@MainThread
@JvmOverloads
fun LanneLioCrowdConnectedLocationProvider.startWithAutoPermissions(
    owner: LifecycleOwner,
    activity: FragmentActivity,
    onStarted: () -> Unit = {},
    onDenied: (denied: List<String>, permanentlyDenied: List<String>) -> Unit = { _, _ -> },
    onError: (Throwable) -> Unit = {}
) {
    // Local helper so every success path starts updates with the same callbacks; onStarted is
    // passed through.
    fun startNow() = startUpdatingLocation(owner, onError = onError, onStarted = onStarted)

    // Same split as the suspend variants; the outcome is reported only through onStarted, onDenied
    // and onError.
    val missing = missingPermissions()
    val needBg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            missing.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    val nonBg = missing.filterNot { it == Manifest.permission.ACCESS_BACKGROUND_LOCATION }

    if (nonBg.isNotEmpty()) {
        // The background request is nested in this callback, so it is made only after the
        // foreground result comes back granted.
        PermissionHostFragment.obtain(activity).request(nonBg.toTypedArray()) { res ->
            if (!res.granted) {
                onDenied(res.denied, res.permanentlyDenied)
                onError(IllegalStateException("Permissions denied: ${res.denied}"))
            } else if (
                needBg &&
                this is LanneLioBackgroundPermissionRequester &&
                this.shouldRequestBackground()
            ) {
                // startNow is reached here only after both the foreground and background grants.
                this.requestBackgroundPermission(activity) { ok ->
                    if (ok) {
                        startNow()
                    } else {
                        onDenied(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), emptyList())
                        onError(IllegalStateException("Background location not granted"))
                    }
                }
            } else {
                startNow()
            }
        }
    } else if (
        needBg &&
        this is LanneLioBackgroundPermissionRequester &&
        this.shouldRequestBackground()
    ) {
        // Foreground permissions are already held, so only background is requested, with the same
        // grant and deny handling as the nested branch.
        this.requestBackgroundPermission(activity) { ok ->
            if (ok) {
                startNow()
            } else {
                onDenied(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), emptyList())
                onError(IllegalStateException("Background location not granted"))
            }
        }
    } else {
        // Nothing to request, or background not wanted: updates start at once.
        startNow()
    }
}

/**
 * Main-thread variant with ActivityResultRegistryOwner.
 *    No coroutines. onDenied with only denied list.
 */
@MainThread
@JvmOverloads
fun LanneLioCrowdConnectedLocationProvider.startWithAutoPermissions(
    owner: LifecycleOwner,
    registryOwner: ActivityResultRegistryOwner,
    onStarted: () -> Unit = {},
    onDenied: (denied: List<String>) -> Unit = {},
    onError: (Throwable) -> Unit = {}
) {
    // Same structure as the FragmentActivity callback variant, but onDenied takes only the denied
    // list.
    fun startNow() = startUpdatingLocation(owner, onError = onError, onStarted = onStarted)

    val missing = missingPermissions()
    val needBg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            missing.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    val nonBg = missing.filterNot { it == Manifest.permission.ACCESS_BACKGROUND_LOCATION }

    if (nonBg.isNotEmpty()) {
        // The gateway is built only when foreground permissions are missing; the background-only
        // branch goes through requestBackgroundPermission instead.
        val gateway = RegistryPermissionGateway(registryOwner, owner)
        gateway.request(nonBg.toTypedArray()) { res ->
            if (!res.granted) {
                onDenied(res.denied)
                onError(IllegalStateException("Permissions denied: ${res.denied}"))
            } else if (
                needBg &&
                this is LanneLioBackgroundPermissionRequester && this.shouldRequestBackground()
            ) {
                // Runs inside the foreground result callback, which keeps the
                // foreground-then-background order.
                this.requestBackgroundPermission(registryOwner, owner) { ok ->
                    if (ok) {
                        startNow()
                    } else {
                        onDenied(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                        onError(IllegalStateException("Background location not granted"))
                    }
                }
            } else {
                startNow()
            }
        }
    } else if (
        needBg &&
        this is LanneLioBackgroundPermissionRequester && this.shouldRequestBackground()
    ) {
        // Foreground permissions are already held, so this background request is the only prompt.
        this.requestBackgroundPermission(registryOwner, owner) { ok ->
            if (ok) {
                startNow()
            } else {
                onDenied(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                onError(IllegalStateException("Background location not granted"))
            }
        }
    } else {
        // No prompt is needed, so updates start directly.
        startNow()
    }
}
