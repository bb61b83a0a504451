/*
 * Checks the provider against the SDK without dialogs: each test grants permissions and sets the
 * Bluetooth adapter and rotation sensor itself, then starts the provider with a started activity
 * and idles the main thread. It covers what a start hands the SDK, and how configuration problems,
 * missing permissions, disabled Bluetooth and a failed SDK start reach both the delegate and
 * onError. It also covers how fed locations are mapped and delivered, and how stop, close and the
 * owner's destruction tear down the SDK and the heading listener. Low power and simulation are
 * checked on a running SDK.
 */
package com.lannelio.crowdconnected

import android.Manifest
import androidx.fragment.app.FragmentActivity
import com.lannelio.crowdconnected.LanneLioCrowdConnectedNavigationType.ALL
import com.lannelio.fplan.api.locationProvider.model.LanneLioFloorType
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import kotlin.concurrent.thread
import net.crowdconnected.android.core.CrowdConnected
import net.crowdconnected.android.core.Location
import net.crowdconnected.android.geo.GeoModule
import net.crowdconnected.android.ips.IPSModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class LocationProviderTest {

    private val delegate = RecordingDelegate()
    private var started = false
    private var error: Throwable? = null

    @After fun stopSdk() {
        CrowdConnected.stop()
    }

    /**
     * The shared start path: onStarted and onError record into the fields, and the main thread is
     * idled so the start settles before the test asserts.
     */
    private fun start(p: LanneLioCrowdConnectedLocationProvider) {
        p.startUpdatingLocation(startedActivity(), onStarted = { started = true }, onError = { error = it })
        idleMain()
    }

    /**
     * Every setting reaches the SDK: credentials in order, ALL giving both the IPS and GEO
     * modules, notification text paired with its icon, aliases and low power. Heading adds exactly
     * one sensor listener.
     */
    @Test fun startHandsSettingsToSdkWithAliasesLowPowerModeAndHeading() {
        grant(*FOREGROUND.toTypedArray())
        bluetooth(enabled = true)
        rotationSensor()
        val p = provider(
            settings(navigationType = ALL, heading = true, lowPower = true, notification = true, aliases = mapOf("user" to "42")),
            delegate
        )
        assertFalse(p.isLocationUpdating)
        // Uses the no-argument start; isLocationUpdating turns true only after the main thread is
        // idled.
        p.startUpdatingLocation()
        idleMain()
        assertTrue(p.isLocationUpdating)

        val sdk = CrowdConnected.getInstance()!!
        with(sdk.configuration) {
            assertSame(app, application)
            assertEquals(listOf("app-key", "client-id", "client-secret"), listOf(appKey, clientId, clientSecret))
            assertEquals(listOf(IPSModule::class, GeoModule::class), modules.map { it::class })
            assertEquals("Locating you" to 42, notificationText to notificationIcon)
        }
        assertEquals(mapOf("user" to "42"), sdk.aliases)
        assertTrue(sdk.isLowPowerModeEnabled)
        assertEquals(1, sensors.listeners.size)
        assertEquals(emptyList<String>(), delegate.errors)
    }

    /**
     * Only fine location is granted and the client id is blank. The delegate receives the config
     * error first, then the missing runtime permissions. onError names the same missing list, and
     * the SDK is never started.
     */
    @Test fun configProblemsAndAMissingPermissionGoToTheDelegateAndOnError() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        start(provider(settings(clientId = ""), delegate))
        val missing = listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(listOf("CrowdConnected config error(s): missingClientId", "missingRuntimePermission: $missing"), delegate.errors)
        assertEquals("CrowdConnected permissions missing: $missing", error?.message)
        assertFalse(started)
        assertNull(CrowdConnected.getInstance())
    }

    /**
     * Bluetooth is never switched on here. The delegate gets a bluetoothDisabled warning, but the
     * start still goes on to onStarted.
     */
    @Test fun bluetoothOffIsReportedAndTheStartGoesOn() {
        grant(*FOREGROUND.toTypedArray())
        start(provider(settings(), delegate))
        assertEquals(listOf("bluetoothDisabled: Bluetooth must be enabled for Blue Dot functionality"), delegate.errors)
        assertTrue(started)
        assertNotNull(CrowdConnected.getInstance())

        // A device without Bluetooth gets no warning.
        CrowdConnected.stop()
        // With no adapter, Bluetooth counts as unsupported rather than off, so no warning is sent
        // and the SDK still starts.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val unsupported = RecordingDelegate()
        start(provider(settings(), unsupported))
        assertEquals(emptyList<String>(), unsupported.errors)
        assertNotNull(CrowdConnected.getInstance())
    }

    /**
     * A blank app key makes the SDK start fail. The reason arrives as the delegate's second error
     * and reaches onError with a prefix. isLocationUpdating stays false and no instance remains.
     */
    @Test fun failedSdkStartReachesTheDelegateAndOnErrorAndLeavesTheProviderStopped() {
        grant(*FOREGROUND.toTypedArray())
        bluetooth(enabled = true)
        val p = provider(settings(appKey = ""), delegate)
        start(p)
        val reason = "App key, client id and client secret are required"
        assertEquals("CrowdConnected start failed: $reason", error?.message)
        assertEquals(reason, delegate.errors[1])
        assertFalse(started)
        assertFalse(p.isLocationUpdating)
        assertNull(CrowdConnected.getInstance())
    }

    /**
     * Locations are fed from a background thread, yet the delegate sees them on the main thread.
     * The type picks the fields: "ips" in lower case keeps x/y and floor, "GEO" keeps
     * latitude/longitude and floor, and a null type keeps everything. Every position carries the
     * 90 degree heading.
     */
    @Test fun locationsReachTheDelegateOnTheMainThreadMappedByType() {
        grant(*FOREGROUND.toTypedArray())
        bluetooth(enabled = true)
        val sensor = rotationSensor()
        start(provider(settings(heading = true), delegate))
        sensors.sendSensorEventToListeners(rotationEvent(sensor, 90.0))

        thread {
            CrowdConnected.feedLocation(Location("ips", 2, 10.0, 20.0, 51.5, -0.1))
            CrowdConnected.feedLocation(Location("GEO", 1, 10.0, 20.0, 51.5, -0.1))
            CrowdConnected.feedLocation(Location(null, null, 10.0, 20.0, 51.5, -0.1))
        }.join()
        idleMain()

        assertEquals(
            listOf(
                LanneLioPosition(x = 10.0, y = 20.0, floorType = LanneLioFloorType.Index(2), bearingDegrees = 90.0),
                LanneLioPosition(floorType = LanneLioFloorType.Index(1), bearingDegrees = 90.0, latitude = 51.5, longitude = -0.1),
                LanneLioPosition(10.0, 20.0, null, 90.0, 51.5, -0.1),
            ),
            delegate.positions.map { it.roundedBearing() }
        )
        assertTrue(delegate.allOnMainThread)
    }

    /**
     * Three ways to end a run each stop the SDK and remove the heading listener:
     * stopUpdatingLocation, close(), and destroying the lifecycle owner given to
     * startUpdatingLocation.
     */
    @Test fun stopCloseAndOwnerDestroyStopTheSdkAndTheHeading() {
        grant(*FOREGROUND.toTypedArray())
        bluetooth(enabled = true)
        rotationSensor()
        val stopped = provider(settings(heading = true))
        start(stopped)
        assertEquals(1, sensors.listeners.size)
        stopped.stopUpdatingLocation()
        idleMain()
        assertFalse(stopped.isLocationUpdating)
        assertNull(CrowdConnected.getInstance())
        assertTrue(sensors.listeners.isEmpty())

        val closed = provider(settings(heading = true))
        start(closed)
        closed.close()
        idleMain()
        assertNull(CrowdConnected.getInstance())
        assertTrue(sensors.listeners.isEmpty())

        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val bound = provider(settings(heading = true))
        bound.startUpdatingLocation(controller.get())
        idleMain()
        assertNotNull(CrowdConnected.getInstance())
        controller.pause().stop().destroy()
        idleMain()
        assertNull(CrowdConnected.getInstance())
        assertTrue(sensors.listeners.isEmpty())
        // Destroy closes the provider for good: a later start fails, as does one asked for before
        // close() has finished.
        start(bound)
        assertNull(CrowdConnected.getInstance())
        assertEquals("Provider is closed", error?.message)
        val closing = provider(settings(), delegate)
        val activity = startedActivity()
        // close() runs on another thread and is joined before the next start. That start fails at
        // once, with no idling, and reports to both onError and the delegate.
        thread { closing.close() }.join()
        error = null
        closing.startUpdatingLocation(activity, onError = { error = it })
        assertEquals("Provider is closed", error?.message)
        assertEquals(listOf("CrowdConnected start failed: Provider is closed"), delegate.errors)
    }

    /**
     * setLowPowerMode switches the instance that is already running, with no restart.
     */
    @Test fun setLowPowerModeSwitchesTheRunningSdk() {
        grant(*FOREGROUND.toTypedArray())
        val p = provider(settings())
        start(p)
        val sdk = CrowdConnected.getInstance()!!
        p.setLowPowerMode(true)
        assertTrue(sdk.isLowPowerModeEnabled)
        p.setLowPowerMode(false)
        assertFalse(sdk.isLowPowerModeEnabled)
    }

    /**
     * Activating before the start fails with an error. After the start it connects, and
     * deactivating disconnects, giving exactly three events in that order.
     */
    @Test fun simulationConnectsAndDisconnectsOnlyWithARunningSdk() {
        grant(*FOREGROUND.toTypedArray())
        val p = provider(settings())
        val events = mutableListOf<String>()
        fun activate() = p.activateSimulation("sim-token", { events += "connected" }, { events += "error: $it" }, { events += "disconnected" })
        activate()
        start(p)
        activate()
        p.deactivateSimulation()
        assertEquals(listOf("error: CrowdConnected is not running", "connected", "disconnected"), events)
    }

    /**
     * Background use adds background location and notifications to the foreground list. Granting
     * notifications as well leaves only background location missing. The companion form needs only
     * a context and settings, no provider.
     */
    @Test fun missingPermissionsIncludeNotificationsForBackgroundUse() {
        val background = listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(FOREGROUND, provider(settings()).missingPermissions())
        assertEquals(FOREGROUND + background, LanneLioCrowdConnectedLocationProvider.missingPermissions(app, settings(background = true)))
        grant(*FOREGROUND.toTypedArray(), Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(background.take(1), provider(settings(background = true)).missingPermissions())
    }
}
