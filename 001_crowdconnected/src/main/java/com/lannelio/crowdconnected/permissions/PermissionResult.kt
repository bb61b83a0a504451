/*
 * Outcome of one permission request, with lists of denied and permanently denied permissions.
 */
package com.lannelio.crowdconnected.permissions

data class PermissionResult(
    val granted: Boolean,
    val denied: List<String>,
    val permanentlyDenied: List<String>,
)
