/*
 * Builds settings with fixed credentials and a provider for the tests. Each flag switches one
 * setting, and notification = true sets both the text and the icon together.
 */
package com.lannelio.crowdconnected

fun settings(
    token: String = "token",
    navigationType: LanneLioCrowdConnectedNavigationType = LanneLioCrowdConnectedNavigationType.IPS,
    background: Boolean = false,
    heading: Boolean = false,
    notification: Boolean = false,
    aliases: Map<String, String> = emptyMap(),
) = LanneLioCrowdConnectedLocationProviderSettings(
    appKey = "app-key", token = token, secret = "secret", navigationType = navigationType,
    isAllowedInBackground = background, isHeadingEnabled = heading, aliases = aliases,
    notificationText = if (notification) "Locating you" else null, serviceIcon = if (notification) 42 else null,
)


/**
 * Attaches a fresh RecordingDelegate unless one is passed, so every provider has somewhere to
 * record errors and positions.
 */
fun provider(s: LanneLioCrowdConnectedLocationProviderSettings, delegate: RecordingDelegate = RecordingDelegate()) =
    LanneLioCrowdConnectedLocationProvider(app, s).apply { lanneLioLocationProviderDelegate = delegate }

