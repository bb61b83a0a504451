/*
 * Immutable location-provider settings: three required credential strings, then defaults of IPS
 * navigation, background use not allowed, heading off, no aliases, and no notification text or
 * service icon.
 */
package com.lannelio.crowdconnected

import androidx.annotation.DrawableRes

data class LanneLioCrowdConnectedLocationProviderSettings(
    val appKey: String,
    val token: String,
    val secret: String,
    val navigationType: LanneLioCrowdConnectedNavigationType = LanneLioCrowdConnectedNavigationType.IPS,
    val isAllowedInBackground: Boolean = false,
    val isHeadingEnabled: Boolean = false,
    val aliases: Map<String, String> = emptyMap(),
    val notificationText: String? = null,
    @DrawableRes val serviceIcon: Int? = null
)
