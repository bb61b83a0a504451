package com.lannelio.crowdconnected.permissions

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.MainThread
import androidx.core.app.ActivityCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Requests runtime permissions and handles follow-up flows that depend on them,
 * using the activity result registry of [registryOwner].
 *
 * Supports:
 * - requesting one or more permissions via a suspending API or a callback API
 * - requesting special access such as background location
 * - opening app settings when a permission was denied permanently (or a special permission was not granted)
 *
 * All methods are expected to run on the main thread.
 * The callback-based API invokes the callback exactly once.
 *
 * @see PermissionResult
 */
class RegistryPermissionGateway(
  private val registryOwner: ActivityResultRegistryOwner,
  private val lifecycleOwner: LifecycleOwner,
) {

  /**
   * Requests runtime permissions and suspends until the user responds to the system dialog.
   *
   * The result contains all permissions that were denied,
   * as well as those denied permanently in the current rationale logic.
   *
   * Behavior:
   * - If [perms] is empty, returns `granted = true`.
   * - If called when [Lifecycle.State.DESTROYED], returns `granted = false`.
   * - Registers an ActivityResult launcher in the provided registry and launches the system dialog.
   * - Computes `permanentlyDenied` via rationale logic when the hosting Activity is available.
   * - Cleans up registration to avoid leaks and duplicate callbacks.
   *
   * @param perms permissions to request (e.g., `Manifest.permission.ACCESS_FINE_LOCATION`)
   * @return a [PermissionResult] summarizing the requested permissions and their outcome
   */
  @MainThread
  suspend fun request(perms: Array<String>): PermissionResult = suspendCancellableCoroutine { cont ->
    if (perms.isEmpty()) {
      cont.resume(PermissionResult(granted = true, denied = emptyList(), permanentlyDenied = emptyList()))
      return@suspendCancellableCoroutine
    }

    // A destroyed owner cannot show a dialog and would never deliver a result, so every requested
    // permission is reported denied instead of suspending forever.
    if (lifecycleOwner.lifecycle.currentState == Lifecycle.State.DESTROYED) {
      cont.resume(PermissionResult(granted = false, denied = perms.toList(), permanentlyDenied = emptyList()))
      return@suspendCancellableCoroutine
    }

    val registry = registryOwner.activityResultRegistry
    val contract = ActivityResultContracts.RequestMultiplePermissions()
    // The nanoTime suffix gives each call its own registry key, so overlapping requests do not
    // replace each other's callback.
    val key = "expo_perm_${System.nanoTime()}"

    var launcher: ActivityResultLauncher<Array<String>>? = null
    var startObserver: DefaultLifecycleObserver? = null
    var destroyObserver: DefaultLifecycleObserver? = null

    fun computeResult(map: Map<String, Boolean>): PermissionResult {
      // An empty map means the system cancelled the request, so every permission counts as denied.
      if (map.isEmpty()) return PermissionResult(granted = false, denied = perms.toList(), permanentlyDenied = emptyList())
      val denied = map.filterValues { !it }.keys.toList()
      val permanentlyDenied =
        if (registryOwner is ComponentActivity) {
          // A denied permission for which the system no longer wants a rationale is treated as
          // permanently denied; this check needs an Activity, so other owners always get an empty
          // list.
          denied.filter { p -> !ActivityCompat.shouldShowRequestPermissionRationale(registryOwner, p) }
        } else {
          emptyList()
        }
      return PermissionResult(granted = denied.isEmpty(), denied = denied, permanentlyDenied = permanentlyDenied)
    }

    fun cleanup() {
      startObserver?.let { lifecycleOwner.lifecycle.removeObserver(it) }
      destroyObserver?.let { lifecycleOwner.lifecycle.removeObserver(it) }
      startObserver = null
      destroyObserver = null
      launcher?.unregister()
      launcher = null
    }

    // The two-argument register overload is only used once STARTED because the lifecycle-bound
    // overload cannot be registered once the owner is already STARTED.
    if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
      // Normal flow - owner is already started
      val destroyListener = object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
          // Removing the observer in cleanup keeps this from firing after the dialog result has
          // already resumed the continuation.
          cont.resume(PermissionResult(granted = false, denied = perms.toList(), permanentlyDenied = emptyList()))
          cleanup()
        }
      }
      destroyObserver = destroyListener
      lifecycleOwner.lifecycle.addObserver(destroyListener)

      // Registered without a lifecycle, so the launcher must be unregistered by cleanup on every
      // exit path or the key stays in the registry.
      launcher = registry.register(
        key,
        contract,
      ) { result ->
        cont.resume(computeResult(result))
        cleanup()
      }
      launcher?.launch(perms)

      // Cancellation only removes observers and the launcher; a dialog already on screen stays,
      // but its result no longer reaches this coroutine.
      cont.invokeOnCancellation { cleanup() }
    } else {
      // Safety-net path: owner not yet STARTED.
      // Register immediately using the real lifecycleOwner so the registry callback is
      // properly tied to the real lifecycle — if lifecycleOwner is destroyed before
      // ON_START we dispatch PermissionResult(granted = false) to unblock the coroutine.
      launcher = registry.register(
        key,
        lifecycleOwner,
        contract,
      ) { result ->
        cont.resume(computeResult(result))
        cleanup()
      }
      val startListener = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
          // Removed before launching so a later stop/start cycle cannot launch the dialog a second
          // time.
          lifecycleOwner.lifecycle.removeObserver(this)
          startObserver = null
          launcher?.launch(perms)
        }
      }
      startObserver = startListener
      lifecycleOwner.lifecycle.addObserver(startListener)

      // Added after the start observer so that, when both fire during the same lifecycle
      // transition, the launch is attempted before teardown.
      val destroyListener = object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
          cont.resume(PermissionResult(granted = false, denied = perms.toList(), permanentlyDenied = emptyList()))
          cleanup()
        }
      }
      destroyObserver = destroyListener
      lifecycleOwner.lifecycle.addObserver(destroyListener)

      // Race: lifecycle may have advanced past CREATED between the outer else-branch and here
      if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        // Launching here instead of waiting for onStart covers the case where ON_START was already
        // dispatched before the start observer was attached.
        startObserver?.let { lifecycleOwner.lifecycle.removeObserver(it) }
        startObserver = null
        launcher?.launch(perms)
      }

      cont.invokeOnCancellation { cleanup() }
    }
  }

  /**
   * Callback-based permission request.
   *
   * Invokes [callback] exactly once with the final [PermissionResult].
   * Behavior mirrors the suspending variant, including rationale-based
   * detection of permanently denied permissions and the safety-net
   * when the lifecycle owner is destroyed before reaching STARTED.
   *
   * @param perms permissions to request
   * @param callback receives the final [PermissionResult]
   */
  @MainThread
  fun request(perms: Array<String>, callback: (PermissionResult) -> Unit) {
    if (perms.isEmpty()) {
      callback(PermissionResult(granted = true, denied = emptyList(), permanentlyDenied = emptyList()))
      return
    }

    // As in the suspending variant, a destroyed owner yields an immediate all-denied result so the
    // callback still runs once.
    if (lifecycleOwner.lifecycle.currentState == Lifecycle.State.DESTROYED) {
      callback(PermissionResult(granted = false, denied = perms.toList(), permanentlyDenied = emptyList()))
      return
    }

    val registry = registryOwner.activityResultRegistry
    val contract = ActivityResultContracts.RequestMultiplePermissions()
    val key = "expo_perm_${System.nanoTime()}"

    var launcher: ActivityResultLauncher<Array<String>>? = null
    var startObserver: DefaultLifecycleObserver? = null
    var destroyObserver: DefaultLifecycleObserver? = null

    fun cleanup() {
      startObserver?.let { lifecycleOwner.lifecycle.removeObserver(it) }
      destroyObserver?.let { lifecycleOwner.lifecycle.removeObserver(it) }
      startObserver = null
      destroyObserver = null
      launcher?.unregister()
      launcher = null
    }

    fun computeResult(map: Map<String, Boolean>): PermissionResult {
      // An empty map means the system cancelled the request, so every permission counts as denied.
      if (map.isEmpty()) return PermissionResult(granted = false, denied = perms.toList(), permanentlyDenied = emptyList())
      val denied = map.filterValues { !it }.keys.toList()
      val permanentlyDenied =
        if (registryOwner is ComponentActivity) {
          denied.filter { p -> !ActivityCompat.shouldShowRequestPermissionRationale(registryOwner, p) }
        } else {
          emptyList()
        }
      return PermissionResult(granted = denied.isEmpty(), denied = denied, permanentlyDenied = permanentlyDenied)
    }

    if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
      // Normal flow: lifecycle is already STARTED
      val destroyListener = object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
          callback(PermissionResult(granted = false, denied = perms.toList(), permanentlyDenied = emptyList()))
          cleanup()
        }
      }
      destroyObserver = destroyListener
      lifecycleOwner.lifecycle.addObserver(destroyListener)

      // Unlike the suspending variant there is no cancellation hook, so this registration lives
      // until a result arrives or the owner is destroyed.
      launcher = registry.register(key, contract) { result ->
        callback(computeResult(result))
        cleanup()
      }
      launcher?.launch(perms)
    } else {
      // Safety-net path: not yet STARTED — register with the lifecycle and
      // report an explicit failure if the owner is destroyed first
      launcher = registry.register(key, lifecycleOwner, contract) { result ->
        callback(computeResult(result))
        cleanup()
      }
      val startListener = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
          lifecycleOwner.lifecycle.removeObserver(this)
          startObserver = null
          launcher?.launch(perms)
        }
      }
      startObserver = startListener
      lifecycleOwner.lifecycle.addObserver(startListener)

      val destroyListener = object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
          callback(PermissionResult(granted = false, denied = perms.toList(), permanentlyDenied = emptyList()))
          cleanup()
        }
      }
      destroyObserver = destroyListener
      lifecycleOwner.lifecycle.addObserver(destroyListener)

      // Race: lifecycle may have advanced past CREATED between the outer else-branch and here
      if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        // Covers ON_START having already been dispatched before the start observer was attached;
        // otherwise launch would never happen.
        startObserver?.let { lifecycleOwner.lifecycle.removeObserver(it) }
        startObserver = null
        launcher?.launch(perms)
      }
    }
  }

  /**
   * Requests the special background location permission.
   *
   * Returns `false` immediately if called when [Lifecycle.State.DESTROYED].
   * Otherwise, it registers the ActivityResult and observes the lifecycle,
   * removing both again once done. If the lifecycle is destroyed first,
   * the coroutine resumes with `false`.
   *
   * @return `true` if background location is granted, `false` otherwise
   */
  @MainThread
  suspend fun requestBgPermission(): Boolean = suspendCancellableCoroutine { cont ->
    if (lifecycleOwner.lifecycle.currentState == Lifecycle.State.DESTROYED) {
      // A destroyed owner can show no dialog, so background location is reported as not granted.
      cont.resume(false)
      return@suspendCancellableCoroutine
    }

    val registry = registryOwner.activityResultRegistry
    // A separate key prefix and nanoTime suffix keep this registration apart from concurrent
    // multi-permission requests.
    val key = "expo_bg_perm_${System.nanoTime()}"
    val contract = ActivityResultContracts.RequestPermission()

    var launcher: ActivityResultLauncher<String>? = null
    var destroyObserver: DefaultLifecycleObserver? = null

    fun cleanup() {
      destroyObserver?.let { lifecycleOwner.lifecycle.removeObserver(it) }
      destroyObserver = null
      launcher?.unregister()
      launcher = null
    }

    val destroyListener =
      object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
          cont.resume(false)
          cleanup()
        }
      }
    destroyObserver = destroyListener
    lifecycleOwner.lifecycle.addObserver(destroyListener)

    // Unlike request, this always uses the lifecycle-free register overload, whatever the current
    // lifecycle state.
    launcher = registry.register(
      key,
      contract,
    ) { granted ->
      cont.resume(granted)
      cleanup()
    }
    // Only ACCESS_BACKGROUND_LOCATION is requested here; the caller decides whether foreground
    // location must be granted first.
    launcher?.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    cont.invokeOnCancellation { cleanup() }
  }

  /**
   * Callback-based request for background location (`ACCESS_BACKGROUND_LOCATION`).
   *
   * Invokes [callback] exactly once with the final result.
   * Returns early if the lifecycle is already destroyed.
   *
   * @param callback receives whether background location permission was granted
   */
  @MainThread
  fun requestBgPermission(callback: (Boolean) -> Unit) {
    // Reports false immediately so the callback still runs exactly once when the owner is gone.
    if (lifecycleOwner.lifecycle.currentState == Lifecycle.State.DESTROYED) {
      callback(false)
      return
    }

    val registry = registryOwner.activityResultRegistry
    val key = "expo_bg_perm_${System.nanoTime()}"
    val contract = ActivityResultContracts.RequestPermission()

    var launcher: ActivityResultLauncher<String>? = null
    var destroyObserver: DefaultLifecycleObserver? = null

    fun cleanup() {
      destroyObserver?.let { lifecycleOwner.lifecycle.removeObserver(it) }
      destroyObserver = null
      launcher?.unregister()
      launcher = null
    }

    val destroyListener = object : DefaultLifecycleObserver {
      override fun onDestroy(owner: LifecycleOwner) {
        callback(false)
        cleanup()
      }
    }
    destroyObserver = destroyListener
    lifecycleOwner.lifecycle.addObserver(destroyListener)

    // Same lifecycle-free registration as the suspending variant; cleanup after the callback frees
    // the key.
    launcher = registry.register(key, contract) { granted ->
      callback(granted)
      cleanup()
    }
    launcher?.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
  }

  /**
   * Opens the system App Settings screen for the current app so the user can manually
   * grant a permission (for example, when a prior request was denied permanently).
   *
   * After the user returns to the app, [isGranted] is evaluated
   * and the result is propagated via the suspending API.
   *
   * Behavior:
   * - If [Lifecycle.State.DESTROYED], returns `false`.
   * - Requires [ComponentActivity]; otherwise returns `false`.
   * - Registers an ActivityResult launcher and opens settings page for the package.
   * - Cleans up registration after the result.
   *
   * @param isGranted predicate used to verify whether the permission is now granted
   * @return `true` if the predicate returns true after returning, `false` otherwise
   */
  @MainThread
  suspend fun openAppSettingsAndCheck(isGranted: () -> Boolean): Boolean =
    suspendCancellableCoroutine { cont ->
      if (lifecycleOwner.lifecycle.currentState == Lifecycle.State.DESTROYED) {
        cont.resume(false)
        return@suspendCancellableCoroutine
      }
      // Settings are opened from the Activity's package name, so non-Activity owners cannot use
      // this flow and get false.
      val activity = registryOwner as? ComponentActivity
      if (activity == null) {
        cont.resume(false)
        return@suspendCancellableCoroutine
      }

      val registry = registryOwner.activityResultRegistry
      val key = "expo_bg_settings_${System.nanoTime()}"
      val contract = ActivityResultContracts.StartActivityForResult()

      var launcher: ActivityResultLauncher<Intent>? = null
      var destroyObserver: DefaultLifecycleObserver? = null

      fun cleanup() {
        destroyObserver?.let { lifecycleOwner.lifecycle.removeObserver(it) }
        destroyObserver = null
        launcher?.unregister()
        launcher = null
      }

      val destroyListener =
        object : DefaultLifecycleObserver {
          override fun onDestroy(owner: LifecycleOwner) {
            cont.resume(false)
            cleanup()
          }
        }
      destroyObserver = destroyListener
      lifecycleOwner.lifecycle.addObserver(destroyListener)

      // The settings screen returns no meaningful result code, so the returned ActivityResult is
      // ignored and isGranted is re-evaluated on return.
      launcher = registry.register(
        key,
        contract,
      ) {
        // isGranted runs on the result callback, after the user has left the settings screen, so
        // it sees any change made there.
        cont.resume(isGranted())
        cleanup()
      }

      // ACTION_APPLICATION_DETAILS_SETTINGS with a "package" URI opens this app's own details
      // page.
      val intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", activity.packageName, null),
      )
      launcher?.launch(intent)

      // Cancellation removes the observer and launcher, but the settings screen, once opened,
      // stays open.
      cont.invokeOnCancellation { cleanup() }
    }

  /**
   * Callback-based variant that opens App Settings and, after the user returns,
   * evaluates [isGranted] and invokes [callback] exactly once with the result.
   *
   * @param isGranted predicate used to verify whether the permission is now granted
   * @param callback receives the final boolean result
   */
  @MainThread
  fun openAppSettingsAndCheck(isGranted: () -> Boolean, callback: (Boolean) -> Unit) {
    if (lifecycleOwner.lifecycle.currentState == Lifecycle.State.DESTROYED) {
      callback(false)
      return
    }

    // As in the suspending variant, only an Activity can supply the package name for the settings
    // intent, so other owners get false.
    val activity = registryOwner as? ComponentActivity
    if (activity == null) {
      callback(false)
      return
    }

    val registry = registryOwner.activityResultRegistry
    val key = "expo_bg_settings_${System.nanoTime()}"
    val contract = ActivityResultContracts.StartActivityForResult()

    var launcher: ActivityResultLauncher<Intent>? = null
    var destroyObserver: DefaultLifecycleObserver? = null

    fun cleanup() {
      destroyObserver?.let { lifecycleOwner.lifecycle.removeObserver(it) }
      destroyObserver = null
      launcher?.unregister()
      launcher = null
    }

    val destroyListener = object : DefaultLifecycleObserver {
      override fun onDestroy(owner: LifecycleOwner) {
        callback(false)
        cleanup()
      }
    }
    destroyObserver = destroyListener
    lifecycleOwner.lifecycle.addObserver(destroyListener)

    // The result payload is ignored; isGranted decides the outcome after the user returns.
    launcher = registry.register(key, contract) {
      callback(isGranted())
      cleanup()
    }

    val intent = Intent(
      Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      Uri.fromParts("package", activity.packageName, null),
    )
    launcher?.launch(intent)
  }

  /** Releases what a multi-permission request's observer or callback holds, as its local cleanup() does. */
  internal fun cleanupRequest(
    startObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    destroyObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    launcher: Ref.ObjectRef<ActivityResultLauncher<Array<String>>?>,
  ) {
    startObserver.element?.let { lifecycleOwner.lifecycle.removeObserver(it) }
    startObserver.element = null
    release(destroyObserver, launcher)
  }

  /** The request's result, with the same rationale rule as its local computeResult(). */
  internal fun computeRequestResult(map: Map<String, Boolean>): PermissionResult {
    val denied = map.filterValues { !it }.keys.toList()
    val permanentlyDenied =
      if (registryOwner is ComponentActivity) {
        denied.filter { p -> !ActivityCompat.shouldShowRequestPermissionRationale(registryOwner, p) }
      } else {
        emptyList()
      }
    // An empty map means the system cancelled the request, which grants nothing.
    return PermissionResult(granted = map.isNotEmpty() && denied.isEmpty(), denied = denied, permanentlyDenied = permanentlyDenied)
  }

  internal fun cleanupSettingsCheck(
    destroyObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    launcher: Ref.ObjectRef<ActivityResultLauncher<Intent>?>,
  ) = release(destroyObserver, launcher)

  // Removes the held destroy observer from the lifecycle, unregisters the held launcher and clears
  // both holders, so a second call finds nothing left to release.
  private fun <I> release(
    destroyObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
    launcher: Ref.ObjectRef<ActivityResultLauncher<I>?>,
  ) {
    destroyObserver.element?.let { lifecycleOwner.lifecycle.removeObserver(it) }
    destroyObserver.element = null
    launcher.element?.unregister()
    launcher.element = null
  }

  internal companion object {
    fun cleanupBgRequest(
      destroyObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
      launcher: Ref.ObjectRef<ActivityResultLauncher<String>?>,
      gateway: RegistryPermissionGateway,
    ) = gateway.release(destroyObserver, launcher)
  }
}
