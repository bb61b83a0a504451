/*
 * Asks the user to turn Bluetooth on through the system enable dialog and reports whether they
 * accepted, either by suspending or through a callback. Each request registers a fresh launcher in
 * the activity result registry, watches the lifecycle for destruction, and then launches the
 * enable intent. The first of three events settles the answer: the dialog result, destruction of
 * the lifecycle owner, or cancellation of the coroutine. Both the launcher and the observer are
 * then torn down.
 */
package com.lannelio.crowdconnected.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.MainThread
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Each request registers its own launcher under a unique key; cleanup when the
 * [androidx.activity.result.ActivityResultRegistry] callback runs, when the coroutine is cancelled,
 * or when the [LifecycleOwner] reaches [Lifecycle.Event.ON_DESTROY].
 */
class BluetoothEnableGateway(
    private val registryOwner: ActivityResultRegistryOwner,
    private val lifecycleOwner: LifecycleOwner,
) {

    /**
     * Resolves true only when the dialog returns RESULT_OK. Any other result code, an owner that
     * is already destroyed, or destruction before a result arrives all yield false.
     */
    @MainThread
    suspend fun requestEnableBluetooth(): Boolean = suspendCancellableCoroutine { cont ->
        if (lifecycleOwner.lifecycle.currentState == Lifecycle.State.DESTROYED) {
            cont.resume(false)
            return@suspendCancellableCoroutine
        }
        val registry = registryOwner.activityResultRegistry
        // The nanoTime suffix gives each request its own registry key, so overlapping requests
        // keep separate callbacks.
        val uniqueKey = "expo_bt_enable_${System.nanoTime()}"
        val contract = ActivityResultContracts.StartActivityForResult()
        var launcher: ActivityResultLauncher<Intent>? = null
        var destroyObserver: DefaultLifecycleObserver? = null

        // Nulling both references makes repeat calls do nothing, so result, destroy and
        // cancellation can each call this in any order.
        fun cleanup() {
            destroyObserver?.let { lifecycleOwner.lifecycle.removeObserver(it) }
            destroyObserver = null
            launcher?.unregister()
            launcher = null
        }

        // The observer is added before launching, so destruction while the dialog is open still
        // resumes the coroutine with false instead of leaving it suspended.
        destroyObserver = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                cleanup()
                if (cont.isActive) {
                    cont.resume(false)
                }
            }
        }.also { observer ->
            lifecycleOwner.lifecycle.addObserver(observer)
        }

        launcher = registry.register(
            uniqueKey,
            contract,
        ) { result: ActivityResult ->
            val enabled = result.resultCode == Activity.RESULT_OK
            // The result may arrive after cancellation or after onDestroy has already resumed, and
            // resuming twice would throw.
            if (cont.isActive) {
                cont.resume(enabled)
            }
            cleanup()
        }
        launcher?.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))

        // Cancellation only releases the registrations, because the coroutine already ends with
        // CancellationException.
        cont.invokeOnCancellation {
            cleanup()
        }
    }

    /**
     * Callback-based API: invokes [callback] once with the result.
     * Uses the same ActivityResultRegistry as [requestEnableBluetooth].
     */
    @MainThread
    fun requestEnableBluetooth(callback: (Boolean) -> Unit) {
        if (lifecycleOwner.lifecycle.currentState == Lifecycle.State.DESTROYED) {
            callback(false)
            return
        }
        val registry = registryOwner.activityResultRegistry
        val uniqueKey = "expo_bt_enable_${System.nanoTime()}"
        val contract = ActivityResultContracts.StartActivityForResult()
        var launcher: ActivityResultLauncher<Intent>? = null
        var destroyObserver: DefaultLifecycleObserver? = null

        fun cleanup() {
            destroyObserver?.let { lifecycleOwner.lifecycle.removeObserver(it) }
            destroyObserver = null
            launcher?.unregister()
            launcher = null
        }

        destroyObserver = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // Cleanup removes the launcher, so no dialog result can reach the callback after
                // it has received false here.
                cleanup()
                callback(false)
            }
        }.also { observer ->
            lifecycleOwner.lifecycle.addObserver(observer)
        }

        launcher = registry.register(
            uniqueKey,
            contract,
        ) { result: ActivityResult ->
            val enabled = result.resultCode == Activity.RESULT_OK
            callback(enabled)
            // Running cleanup after the callback removes the destroy observer, so a later destroy
            // does not invoke the callback again.
            cleanup()
        }
        launcher?.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    }
}
