/*
 * Exercises the gateway that asks the user to turn Bluetooth on, running the same script of
 * answers through its callback form and its suspend form. Each request starts an activity for
 * result; the test answers it through the Robolectric shadow and collects the booleans the gateway
 * reports. RESULT_OK gives true and RESULT_CANCELED gives false. An owner destroyed while the
 * dialog is open gives false, and so does a request made after the destruction.
 */
package com.lannelio.crowdconnected.bluetooth

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.lannelio.crowdconnected.idleMain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothEnableGatewayTest {

    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity = controller.get()
    private val gateway = BluetoothEnableGateway(activity, activity)
    private val results = mutableListOf<Boolean>()

    /**
     * Answers the most recently started request for result, so every call must follow a request.
     */
    private fun answer(resultCode: Int) {
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, null)
        idleMain()
    }

    /** OK, then cancelled, then an owner destroyed while the dialog shows, then a request on the destroyed owner. */
    private fun answersOkCancelledAndDestroyed(request: () -> Unit) {
        request()
        answer(Activity.RESULT_OK)
        request()
        answer(Activity.RESULT_CANCELED)
        request()
        // The third request is never answered, so destroying the owner has to resolve it as false.
        // The fourth request, made on the destroyed owner, also gives false.
        controller.pause().stop().destroy()
        request()
        idleMain()
        assertEquals(listOf(true, false, false, false), results)
    }

    @Test fun callbackFormAnswersOkCancelledAndDestroyedOwner() =
        answersOkCancelledAndDestroyed { gateway.requestEnableBluetooth { results += it } }

    @Test fun suspendFormAnswersOkCancelledAndDestroyedOwner() {
        // Main.immediate lets each launch start its request before the next step answers it.
        val main = CoroutineScope(Dispatchers.Main.immediate)
        answersOkCancelledAndDestroyed { main.launch { results += gateway.requestEnableBluetooth() } }
    }
}
