// The start for part 002: the host's and the app's part, run under Robolectric (it is no test and
// asserts nothing). The README gives the command that runs it.
package com.lannelio.crowdconnected.example

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.lannelio.crowdconnected.LanneLioCrowdConnectedLocationProvider
import com.lannelio.crowdconnected.LanneLioCrowdConnectedLocationProviderSettings
import com.lannelio.crowdconnected.LanneLioCrowdConnectedNavigationType
import com.lannelio.crowdconnected.answerDialog
import com.lannelio.crowdconnected.bluetooth
import com.lannelio.crowdconnected.idleMain
import com.lannelio.crowdconnected.permissions.startWithAutoPermissions
import com.lannelio.crowdconnected.rotationEvent
import com.lannelio.crowdconnected.rotationSensor
import com.lannelio.crowdconnected.sensors
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.locationProvider.LanneLioLocationProviderDelegate
import com.lannelio.fplan.api.locationProvider.model.LanneLioLocationProviderType
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import net.crowdconnected.android.core.CrowdConnected
import net.crowdconnected.android.core.Location
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's screen: it builds the provider from settings, as the host would, and starts it. */
class ExampleActivity : FragmentActivity() {
    /**
     * Set in onCreate; run() reads it after setup() so it can stop the provider at the end.
     */
    lateinit var provider: LanneLioCrowdConnectedLocationProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ALL with heading on: in LocationProviderTest the same choices give the SDK both IPS and
        // GEO modules and add one rotation-sensor listener.
        val settings = LanneLioCrowdConnectedLocationProviderSettings(
            appKey = "sample-app-key",
            clientId = "sample-client-id",
            clientSecret = "sample-client-secret",
            navigationType = LanneLioCrowdConnectedNavigationType.ALL,
            isHeadingEnabled = true,
        )
        provider = LanneLioCrowdConnectedLocationProvider(this, settings)
        // The delegate is set before the start so that errors raised during the start, such as a
        // disabled Bluetooth, reach it.
        provider.lanneLioLocationProviderDelegate = object : LanneLioLocationProviderDelegate {
            override fun positionDidChange(position: LanneLioPosition) = println("delegate got $position")
            override fun errorOccurred(error: LanneLioError, providerType: LanneLioLocationProviderType) =
                println("delegate got error from $providerType: $error")
        }
        // The activity serves both as the context and as the host of the permission and Bluetooth
        // dialogs; each callback only prints what happened.
        provider.startWithAutoPermissions(
            this, this,
            onStarted = { println("provider started: SDK running = ${CrowdConnected.getInstance() != null}") },
            onDenied = { denied, permanently -> println("denied: $denied, permanently: $permanently") },
            onBluetoothDisabled = { println("Bluetooth left off") },
            onError = { println("start failed: ${it.message}") },
        )
    }
}

@RunWith(RobolectricTestRunner::class)
class CrowdConnectedExample {
    @Test fun run() {
        // The rotation sensor exists before the activity starts the provider, as in
        // LocationProviderTest, where heading then registers one listener on it.
        val compass = rotationSensor()
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        println("permission dialog: the user taps allow")
        // The permission dialog comes first; allowing it moves the start on to the Bluetooth
        // enable dialog, which is read next.
        answerDialog(activity, allow = true)
        println("Bluetooth dialog: the user taps allow")
        // The Bluetooth request is the next activity started for a result. Turning the adapter on
        // before sending RESULT_OK plays the user's allow.
        val bluetoothDialog = shadowOf(activity).nextStartedActivityForResult
        bluetooth(enabled = true)
        shadowOf(activity).receiveResult(bluetoothDialog.intent, Activity.RESULT_OK, null)
        idleMain()
        // A 45 degree rotation reading sets the heading that later positions carry as their
        // bearing.
        sensors.sendSensorEventToListeners(rotationEvent(compass, 45.0))

        // Three locations: IPS with floor 2 and only x/y, GEO with floor 0 and only
        // latitude/longitude, and an untyped one with both. The delegate prints each after it is
        // mapped by type.
        CrowdConnected.feedLocation(Location("IPS", 2, 120.5, 80.25, null, null))
        CrowdConnected.feedLocation(Location("GEO", 0, null, null, 51.5033, -0.1196))
        CrowdConnected.feedLocation(Location(null, 1, 64.0, 32.0, 51.5034, -0.1197))
        idleMain()

        // Stopping ends the SDK, so the last line prints that no instance is running.
        activity.provider.stopUpdatingLocation()
        idleMain()
        println("provider stopped: SDK running = ${CrowdConnected.getInstance() != null}")
    }
}
