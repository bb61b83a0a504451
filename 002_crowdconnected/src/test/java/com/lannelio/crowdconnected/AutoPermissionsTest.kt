/*
 * Drives startWithAutoPermissions in four forms, through the permission dialog and then the
 * Bluetooth enable dialog: callback and suspend, each hosted either by the activity or by an
 * activity-result registry owner. Each test answers the dialogs in turn, then checks which
 * callbacks fired and whether the SDK has an instance. A refused Bluetooth is reported, yet the
 * start still completes. Denied permissions end the flow before Bluetooth is asked. The SDK is
 * stopped after every test so that a running instance does not carry into the next.
 */
package com.lannelio.crowdconnected

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import com.lannelio.crowdconnected.permissions.startWithAutoPermissions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.crowdconnected.android.core.CrowdConnected
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoPermissionsTest {

    /**
     * Main.immediate runs the launched start at once up to its first suspension, so the dialog it
     * opens is already there for the next line to answer.
     */
    private val main = CoroutineScope(Dispatchers.Main.immediate)
    private val activity = startedActivity()
    private val delegate = RecordingDelegate()
    /**
     * Set only by the callbacks passed to the start, so each assertion on them shows that the
     * callback actually ran.
     */
    private var bluetoothRefused = false
    private var started = false

    @After fun stopSdk() {
        CrowdConnected.stop()
    }

    /** Answers the Bluetooth enable dialog that the activity opened; turning it on is what "allow" does. */
    private fun answerBluetooth(allow: Boolean) {
        // Takes the request the start opened for a result; the action check proves it is the
        // Bluetooth enable dialog and not another permission dialog.
        val dialog = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, dialog.intent.action)
        bluetooth(enabled = allow)
        shadowOf(activity).receiveResult(dialog.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        idleMain()
    }

    /**
     * RESULT_CANCELED leaves Bluetooth off, so onBluetoothDisabled fires, yet onStarted still runs
     * and the SDK has an instance.
     */
    @Test fun activityCallbackFormAsksToEnableBluetoothAndStartsEvenWhenRefused() {
        provider(settings(), delegate).startWithAutoPermissions(
            activity, activity, onStarted = { started = true }, onBluetoothDisabled = { bluetoothRefused = true }
        )
        assertEquals(FOREGROUND, answerDialog(activity, allow = true))
        answerBluetooth(allow = false)
        assertTrue(bluetoothRefused)
        assertTrue(started)
        assertNotNull(CrowdConnected.getInstance())
    }

    /**
     * The suspend form's job completes only after both dialogs are answered; with Bluetooth turned
     * on, no error reaches the delegate.
     */
    @Test fun activitySuspendFormStartsOnceBluetoothIsEnabled() {
        val job = main.launch {
            provider(settings(), delegate).startWithAutoPermissions(activity, activity, onBluetoothDisabled = { bluetoothRefused = true })
        }
        answerDialog(activity, allow = true)
        answerBluetooth(allow = true)
        assertTrue(job.isCompleted)
        assertFalse(bluetoothRefused)
        assertNotNull(CrowdConnected.getInstance())
        assertEquals(emptyList<String>(), delegate.errors)
    }

    @Test fun registryCallbackFormAsksPermissionsAndBluetoothThroughTheRegistry() {
        // The registry refuses every request. With the foreground permissions already granted, it
        // is asked only for Bluetooth, and that refusal still ends in onStarted.
        val registry = AnsweringRegistry(allow = false)
        grant(*FOREGROUND.toTypedArray())
        provider(settings()).startWithAutoPermissions(
            activity, registry.owner, onStarted = { started = true }, onBluetoothDisabled = { bluetoothRefused = true }
        )
        idleMain()
        assertEquals(listOf(listOf(BluetoothAdapter.ACTION_REQUEST_ENABLE)), registry.asked)
        assertTrue(bluetoothRefused)
        assertTrue(started)
    }

    /**
     * With nothing granted, the refused permission request is the only one made. onDenied gets the
     * foreground list, onError gets a message naming it, and the SDK never starts.
     */
    @Test fun registrySuspendFormDenialCallsOnDeniedAndOnErrorAndAsksNothingMore() {
        val registry = AnsweringRegistry(allow = false)
        var denied: List<String>? = null
        var error: Throwable? = null
        main.launch {
            provider(settings()).startWithAutoPermissions(activity, registry.owner, onDenied = { denied = it }, onError = { error = it })
        }
        idleMain()
        assertEquals(listOf(FOREGROUND), registry.asked)
        assertEquals(FOREGROUND, denied)
        assertEquals("Permissions denied: $FOREGROUND", error?.message)
        assertNull(CrowdConnected.getInstance())
    }
}
