/*
 * Covers the provider's direct start (startUpdatingLocation with no permission flow), its stop and
 * close, and how SDK positions and errors reach the delegate. Permissions are granted up front
 * with grant, and the suspend start runs through startOrFail. CrowdConnected.getInstance shows
 * whether the SDK is running. The expected messages separate problems that only reach the
 * delegate, such as config errors, from those that also fail the start: missing permissions, a
 * closed provider, or an SDK start failure.
 */
package com.lannelio.crowdconnected

import android.Manifest
import androidx.fragment.app.FragmentActivity
import com.lannelio.crowdconnected.LanneLioCrowdConnectedNavigationType.ALL
import com.lannelio.crowdconnected.LanneLioCrowdConnectedNavigationType.GEO
import com.lannelio.crowdconnected.LanneLioCrowdConnectedNavigationType.IPS
import com.lannelio.fplan.api.locationProvider.model.LanneLioFloorType
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import net.crowdconnected.android.core.CrowdConnected
import net.crowdconnected.android.core.Position
import net.crowdconnected.android.geo.GeoModule
import net.crowdconnected.android.ips.IPSModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationProviderTest {

    /**
     * Stops the process-wide SDK after each test, so a running instance cannot leak into the next
     * test's checks.
     */
    @After fun stopSdk() {
        CrowdConnected.getInstance()?.stop()
    }

    /**
     * Turns the suspend start into a nullable failure: null means started, otherwise the test
     * reads the message.
     */
    private fun startOrFail(p: LanneLioCrowdConnectedLocationProvider): Throwable? =
        runCatching { runBlocking { p.startUpdatingLocation() } }.exceptionOrNull()

    @Test fun startHandsSettingsToSdkAndAppliesAliases() {
        grant(*FOREGROUND.toTypedArray())
        val delegate = RecordingDelegate()
        // ALL should hand both modules to the SDK. notification = true supplies "Locating you" and
        // icon 42, which the configuration should carry unchanged.
        val p = provider(settings(navigationType = ALL, notification = true, aliases = mapOf("user" to "42")), delegate)
        assertNull(startOrFail(p))
        val sdk = CrowdConnected.getInstance()!!
        with(sdk.configuration) {
            assertEquals(listOf("app-key", "token", "secret"), listOf(appKey, token, secret))
            assertEquals(listOf(IPSModule::class, GeoModule::class), modules.map { it::class })
            assertEquals("Locating you" to 42, notificationText to notificationIcon)
        }
        assertEquals(mapOf("user" to "42"), sdk.aliases)
        assertEquals(emptyList<String>(), delegate.errors)
        // A repeat start leaves the running SDK alone.
        assertNull(startOrFail(p))
        assertSame(sdk, CrowdConnected.getInstance())

        // Each single type is started after stopping the previous SDK: IPS yields only IPSModule
        // and GEO only GeoModule.
        for ((type, module) in listOf(IPS to IPSModule::class, GEO to GeoModule::class)) {
            sdk.stop()
            assertNull(startOrFail(provider(settings(navigationType = type))))
            assertEquals(listOf(module), CrowdConnected.getInstance()!!.configuration.modules.map { it::class })
        }
    }

    @Test fun configProblemsAreReportedButTheStartGoesOn() {
        grant(*FOREGROUND.toTypedArray(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val delegate = RecordingDelegate()
        // Background without notification text or icon: both gaps arrive in one delegate error,
        // yet the start succeeds and the SDK runs with no notification text.
        assertNull(startOrFail(provider(settings(background = true), delegate)))
        assertEquals(
            listOf("CrowdConnected config error(s): missingForegroundServiceNotificationText, missingForegroundServiceIcon"),
            delegate.errors
        )
        assertNull(CrowdConnected.getInstance()!!.configuration.notificationText)
    }

    @Test fun missingPermissionIsReportedAndFailsTheStart() {
        // Only fine location is held. The two Bluetooth permissions, in FOREGROUND order, appear
        // both in the thrown message and in the delegate error, and the SDK never starts.
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val delegate = RecordingDelegate()
        val failure = startOrFail(provider(settings(), delegate))
        val missing = listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals("CrowdConnected permissions missing: $missing", failure?.message)
        assertEquals(listOf("missingRuntimePermission: $missing"), delegate.errors)
        assertNull(CrowdConnected.getInstance())
    }

    @Test fun closedProviderRefusesToStart() {
        grant(*FOREGROUND.toTypedArray())
        val p = provider(settings())
        p.close()
        // The close completes on the main looper before the start is tried.
        idleMain()
        assertEquals("Provider is closed", startOrFail(p)?.message)
        var error: Throwable? = null
        // The callback form reports the same closed state through onError instead of throwing.
        p.startUpdatingLocation(startedActivity(), onError = { error = it })
        assertEquals("Provider is closed", error?.message)
        assertNull(CrowdConnected.getInstance())
    }

    @Test fun positionsReachTheDelegateOnTheMainThreadMappedByTypeWithHeading() {
        grant(*FOREGROUND.toTypedArray())
        val sensor = rotationSensor()
        val delegate = RecordingDelegate()
        assertNull(startOrFail(provider(settings(heading = true), delegate)))
        // The heading is set before any position arrives, so all three positions carry about 90.
        sensors.sendSensorEventToListeners(rotationEvent(sensor, 90.0))

        // Positions are fed from another thread, yet allOnMainThread still requires each to reach
        // the delegate on the main looper once idleMain runs.
        thread {
            CrowdConnected.feedPosition(Position("ips", 2, 10.0, 20.0, 51.5, -0.1))
            CrowdConnected.feedPosition(Position("GEO", 1, 10.0, 20.0, 51.5, -0.1))
            CrowdConnected.feedPosition(Position(null, null, 10.0, 20.0, 51.5, -0.1))
        }.join()
        idleMain()

        // Worked mapping. Lowercase "ips" still counts as IPS: x, y and floor are kept and
        // latitude and longitude dropped. "GEO" keeps latitude, longitude and floor but drops x
        // and y. A null type keeps everything, and a null floor stays null. The azimuth is rounded
        // because it comes back through a float quaternion.
        assertEquals(
            listOf(
                LanneLioPosition(10.0, 20.0, LanneLioFloorType.Index(2), 90.0, null, null),
                LanneLioPosition(null, null, LanneLioFloorType.Index(1), 90.0, 51.5, -0.1),
                LanneLioPosition(10.0, 20.0, null, 90.0, 51.5, -0.1),
            ),
            delegate.positions.map { it.copy(azimuth = it.azimuth?.roundToInt()?.toDouble()) }
        )
        assertTrue(delegate.allOnMainThread)
    }

    @Test fun failedSdkStartReachesDelegateAndOnError() {
        grant(*FOREGROUND.toTypedArray())
        val delegate = RecordingDelegate()
        var error: Throwable? = null
        // An empty token is first reported as missingToken. The SDK start then fails with "Missing
        // credentials: token", which the delegate gets as is and onError gets with a prefix.
        provider(settings(token = ""), delegate).startUpdatingLocation(startedActivity(), onError = { error = it })
        idleMain()
        assertEquals("CrowdConnected start failed: Missing credentials: token", error?.message)
        assertEquals(listOf("CrowdConnected config error(s): missingToken", "Missing credentials: token"), delegate.errors)
        assertNull(CrowdConnected.getInstance())
    }

    @Test fun runtimeErrorFailsOnlyAPendingStart() {
        val delegate = RecordingDelegate()
        val p = provider(settings(), delegate)
        lateinit var cont: CancellableContinuation<Unit>
        // An Unconfined async runs straight to its suspension, so cont is set before the callback
        // is built on the next line, without any SDK.
        val pending = CoroutineScope(Dispatchers.Unconfined).async { suspendCancellableCoroutine { cont = it } }
        val callback = LanneLioCrowdConnectedLocationProviderStartSdkCallback(cont, p)
        // Only this first error, while the start is pending, fails the start and reaches the
        // delegate. The success and the second error after it add nothing, so exactly one error is
        // recorded.
        callback.onRuntimeError("scanner crashed")
        callback.onStartUpSuccess()
        callback.onRuntimeError("again")
        val failure = runCatching { runBlocking { pending.await() } }.exceptionOrNull()
        assertTrue(failure!!.message!!.startsWith("CrowdConnected runtime error"))
        assertEquals(1, delegate.errors.size)
    }

    @Test fun stopCloseAndOwnerDestroyStopTheSdkAndTheHeading() {
        grant(*FOREGROUND.toTypedArray())
        rotationSensor()
        val stopped = provider(settings(heading = true))
        assertNull(startOrFail(stopped))
        // With heading on, a start registers exactly one sensor listener.
        assertEquals(1, sensors.listeners.size)
        stopped.stopUpdatingLocation()
        idleMain()
        assertNull(CrowdConnected.getInstance())
        assertTrue(sensors.listeners.isEmpty())

        val closed = provider(settings(heading = true))
        assertNull(startOrFail(closed))
        closed.close()
        idleMain()
        assertNull(CrowdConnected.getInstance())
        assertTrue(sensors.listeners.isEmpty())
        // Closing also drops the delegate.
        assertNull(closed.lanneLioLocationProviderDelegate)

        // The activity-form start ties the provider to this activity's lifecycle. Destroying the
        // activity should stop the SDK and the heading, and leave the provider refusing any later
        // start.
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val bound = provider(settings(heading = true))
        var started = false
        bound.startUpdatingLocation(controller.get(), onStarted = { started = true })
        idleMain()
        assertTrue(started)
        assertNotNull(CrowdConnected.getInstance())
        controller.pause().stop().destroy()
        idleMain()
        assertNull(CrowdConnected.getInstance())
        assertTrue(sensors.listeners.isEmpty())
        assertThrows(IllegalStateException::class.java) { runBlocking { bound.startUpdatingLocation() } }
    }

    @Test fun missingPermissionsFollowTheSettingsAndTheGrants() {
        val bg = Manifest.permission.ACCESS_BACKGROUND_LOCATION
        // The static form works from a context alone and lists FOREGROUND, then background
        // location when background is allowed.
        assertEquals(FOREGROUND, LanneLioCrowdConnectedLocationProvider.missingPermissions(app, settings()))
        assertEquals(FOREGROUND + bg, LanneLioCrowdConnectedLocationProvider.missingPermissions(app, settings(background = true)))
        grant(Manifest.permission.ACCESS_FINE_LOCATION, bg)
        // Fine location is first in FOREGROUND, so drop(1) leaves the two Bluetooth permissions
        // still missing.
        assertEquals(FOREGROUND.drop(1), provider(settings(background = true)).missingPermissions())
    }
}
