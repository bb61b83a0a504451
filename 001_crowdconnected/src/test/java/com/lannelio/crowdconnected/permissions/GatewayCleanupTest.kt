/*
 * Checks the small observer, handler and callback classes that RegistryPermissionGateway uses.
 * Each one should release the lifecycle observers and the result launcher it was handed, and
 * answer once, either to a callback or by resuming a continuation. Every class gets holders made
 * fresh for that call. After firing, the test can then see that the holders are cleared, the
 * observers are gone from the activity's lifecycle, and the launcher no longer launches. A second
 * test checks how a result map is split into denied and permanently denied permissions.
 */
package com.lannelio.crowdconnected.permissions

import android.Manifest
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import com.lannelio.crowdconnected.AnsweringRegistry
import com.lannelio.crowdconnected.app
import com.lannelio.crowdconnected.startedActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GatewayCleanupTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own started activity,
     * registry and gateway.
     */
    private val activity = startedActivity()
    private val lifecycle = activity.lifecycle as LifecycleRegistry
    private val registry = AnsweringRegistry(allow = true)
    private val gateway = RegistryPermissionGateway(registry.owner, activity)
    private val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    private val deniedAll = PermissionResult(false, perms.toList(), emptyList())
    /**
     * Counter that gives each launcher its own key in the shared registry.
     */
    private var keys = 0

    /**
     * Adds an empty observer to the lifecycle and wraps it in a holder that the class under test
     * must clear.
     */
    private fun observer() = Ref.ObjectRef<DefaultLifecycleObserver?>().apply {
        element = object : DefaultLifecycleObserver {}.also { lifecycle.addObserver(it) }
    }

    /**
     * Registers a launcher with an empty callback under a fresh key, wrapped in a holder the class
     * must clear.
     */
    private fun <I> launcher(contract: ActivityResultContract<I, *>) = Ref.ObjectRef<ActivityResultLauncher<I>?>().apply {
        element = registry.register("held_${keys++}", contract) {}
    }

    /** Fires one class with fresh holders and checks that its observers left the lifecycle and its launcher the registry. */
    private fun <I> releases(
        contract: ActivityResultContract<I, *>,
        input: I,
        withStart: Boolean,
        fire: (Ref.ObjectRef<DefaultLifecycleObserver?>, Ref.ObjectRef<DefaultLifecycleObserver?>, Ref.ObjectRef<ActivityResultLauncher<I>?>) -> Unit,
    ) {
        val start = observer()
        val destroy = observer()
        val launcher = launcher(contract)
        // Keeps the launcher outside its holder, so it can still be tried after the class clears
        // the holder.
        val held = launcher.element!!
        // The destroy observer always leaves the lifecycle; the start observer leaves only for
        // classes that hold one (withStart). The count therefore drops by 2 or by 1.
        val before = lifecycle.observerCount
        fire(start, destroy, launcher)
        assertNull(destroy.element)
        assertNull(launcher.element)
        assertEquals(before - if (withStart) 2 else 1, lifecycle.observerCount)
        if (withStart) assertNull(start.element)
        // Launching an unregistered launcher throws IllegalStateException, which proves the class
        // unregistered it.
        assertThrows(IllegalStateException::class.java) { held.launch(input) }
    }

    /**
     * Unconfined async reaches the suspension at once and stores the continuation. fire must
     * resume it synchronously, which isCompleted checks before await reads the value.
     */
    private fun <T> answer(fire: (CancellableContinuation<T>) -> Unit): T {
        lateinit var cont: CancellableContinuation<T>
        val pending = CoroutineScope(Dispatchers.Unconfined).async { suspendCancellableCoroutine { cont = it } }
        fire(cont)
        assertTrue(pending.isCompleted)
        return runBlocking { pending.await() }
    }

    @Test fun observerAndCallbackClassesReleaseWhatTheyHoldAndAnswer() {
        val settings = ActivityResultContracts.StartActivityForResult()
        val intent = Intent()
        val callbacks = mutableListOf<Any>()
        // App settings classes. The destroy observer answers false to its callback, and the cancel
        // handler is invoked with a null cause. The destroy-check resumes false, while the result
        // callback answers with what the check lambda returns, here true.
        releases(settings, intent, false) { _, d, l -> AppSettingsCallbackObserver({ callbacks += it }, d, l, gateway).onDestroy(activity) }
        releases(settings, intent, false) { _, d, l -> AppSettingsCancelHandler(d, l, gateway)(null) }
        releases(settings, intent, false) { _, d, l ->
            assertEquals(false, answer { AppSettingsCheckDestroyObserver(it, d, l, gateway).onDestroy(activity) })
        }
        releases(settings, intent, false) { _, d, l ->
            assertEquals(true, answer { AppSettingsResultCallback({ true }, it, d, l, gateway).onActivityResult(ActivityResult(0, null)) })
        }

        // Background permission classes follow the same pattern; the result callback passes the
        // granted flag through unchanged.
        val bg = ActivityResultContracts.RequestPermission()
        val bgInput = PERM_BG_LOCATION
        releases(bg, bgInput, false) { _, d, l -> BgPermissionCallbackObserver({ callbacks += it }, d, l, gateway).onDestroy(activity) }
        releases(bg, bgInput, false) { _, d, l -> BgPermissionCancelHandler(d, l, gateway)(null) }
        releases(bg, bgInput, false) { _, d, l ->
            assertEquals(false, answer { BgPermissionDestroyObserver(it, d, l, gateway).onDestroy(activity) })
        }
        releases(bg, bgInput, false) { _, d, l ->
            assertEquals(true, answer { BgPermissionResultCallback(it, d, l, gateway).onActivityResult(true) })
        }

        val multi = ActivityResultContracts.RequestMultiplePermissions()
        // Multi-permission classes also hold a start observer, hence withStart = true. Any answer
        // on destroy denies every requested permission, with none counted as permanent.
        releases(multi, perms, true) { s, d, l -> PermissionRequestAbortHandler(s, d, l, gateway)(null) }
        releases(multi, perms, true) { s, d, l -> PermissionRequestCancelHandler(s, d, l, gateway)(null) }
        releases(multi, perms, true) { s, d, l ->
            PermissionRequestCallbackObserver({ callbacks += it }, perms, s, d, l, gateway).onDestroy(activity)
        }
        releases(multi, perms, true) { s, d, l ->
            PermissionRequestFinishObserver({ callbacks += it }, perms, s, d, l, gateway).onDestroy(activity)
        }
        releases(multi, perms, true) { s, d, l ->
            assertEquals(deniedAll, answer { PermissionRequestDestroyObserver(it, perms, s, d, l, gateway).onDestroy(activity) })
        }
        releases(multi, perms, true) { s, d, l ->
            assertEquals(deniedAll, answer { PermissionRequestTeardownObserver(it, perms, s, d, l, gateway).onDestroy(activity) })
        }
        // The gateway's owner here is the registry, not an activity, so a denial is never counted
        // permanent and the result equals deniedAll.
        val denial = mapOf(perms[0] to false)
        releases(multi, perms, true) { s, d, l ->
            assertEquals(deniedAll, answer { PermissionResultCallback(it, gateway, s, d, l).onActivityResult(denial) })
        }
        releases(multi, perms, true) { s, d, l ->
            assertEquals(deniedAll, answer { PermissionResultReceiver(it, gateway, s, d, l).onActivityResult(denial) })
        }

        // Only the four callback-observer classes add to the list, in firing order; the cancel and
        // abort handlers answer nobody.
        assertEquals(listOf<Any>(false, false, deniedAll, deniedAll), callbacks)
    }

    @Test fun computedResultTreatsDeniedWithoutRationaleAsPermanentForAnActivity() {
        val scan = Manifest.permission.BLUETOOTH_SCAN
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(scan, true)
        // With the activity as owner, worked example: fine is denied with no rationale, so it is
        // permanent. Scan is denied but shows a rationale, so it is only denied. Background is
        // granted and appears in neither list. One denial makes granted false.
        val result = RegistryPermissionGateway(activity, activity)
            .computeRequestResult(mapOf(perms[0] to false, scan to false, PERM_BG_LOCATION to true))
        assertEquals(PermissionResult(false, listOf(perms[0], scan), listOf(perms[0])), result)
    }
}
