/*
 * Groups provider configuration into one immutable data value: three required credential strings
 * plus navigation, feature-flag, alias and optional notification settings.
 */
package com.lannelio.crowdconnected

import androidx.annotation.DrawableRes

/**
 * Only the first three fields must be passed; the rest default to IPS, false, an empty map or
 * null.
 */
data class LanneLioCrowdConnectedLocationProviderSettings(
    val appKey: String,
    val clientId: String,
    val clientSecret: String,
    val navigationType: LanneLioCrowdConnectedNavigationType = LanneLioCrowdConnectedNavigationType.IPS,
    val isAllowedInBackground: Boolean = false,
    val isHeadingEnabled: Boolean = false,
    val isLowPowerModeEnabled: Boolean = false,
    val aliases: Map<String, String> = mapOf(),
    val notificationText: String? = null,
    @DrawableRes val serviceIcon: Int? = null
)
