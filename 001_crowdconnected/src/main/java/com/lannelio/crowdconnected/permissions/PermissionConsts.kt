/*
 * Names the Android background-location permission that BackgroundPermissions.isGranted checks.
 */
package com.lannelio.crowdconnected.permissions

import android.Manifest

const val PERM_BG_LOCATION = Manifest.permission.ACCESS_BACKGROUND_LOCATION
