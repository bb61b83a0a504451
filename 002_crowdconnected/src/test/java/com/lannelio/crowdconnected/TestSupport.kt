/*
 * Shared builders for the provider tests. They give settings with fixed test credentials and IPS
 * navigation by default, and a provider on the test application wired to a recording delegate.
 * They also give a switch for the Robolectric Bluetooth adapter and a bearing-rounding helper for
 * exact position comparison.
 */
package com.lannelio.crowdconnected

import android.bluetooth.BluetoothAdapter
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import kotlin.math.roundToInt
import org.robolectric.Shadows.shadowOf

/**
 * One notification flag sets both the text and the icon, because the SDK configuration builder
 * takes them together as one pair.
 */
fun settings(
    appKey: String = "app-key",
    clientId: String = "client-id",
    navigationType: LanneLioCrowdConnectedNavigationType = LanneLioCrowdConnectedNavigationType.IPS,
    background: Boolean = false,
    heading: Boolean = false,
    lowPower: Boolean = false,
    notification: Boolean = false,
    aliases: Map<String, String> = emptyMap(),
) = LanneLioCrowdConnectedLocationProviderSettings(
    appKey = appKey, clientId = clientId, clientSecret = "client-secret", navigationType = navigationType,
    isAllowedInBackground = background, isHeadingEnabled = heading, isLowPowerModeEnabled = lowPower,
    aliases = aliases, notificationText = if (notification) "Locating you" else null,
    serviceIcon = if (notification) 42 else null,
)

fun provider(s: LanneLioCrowdConnectedLocationProviderSettings, delegate: RecordingDelegate = RecordingDelegate()) =
    LanneLioCrowdConnectedLocationProvider(app, s).apply { lanneLioLocationProviderDelegate = delegate }

fun bluetooth(enabled: Boolean) = shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled)

/**
 * Rounds a bearing such as 89.9999 to 90.0 and leaves a null bearing null, so positions can be
 * compared with plain equality.
 */
fun LanneLioPosition.roundedBearing() = copy(bearingDegrees = bearingDegrees?.roundToInt()?.toDouble())
