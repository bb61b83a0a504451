/*
 * Three navigation modes; the provider settings choose IPS by default.
 */
package com.lannelio.crowdconnected

enum class LanneLioCrowdConnectedNavigationType {
    ALL,
    GEO,
    IPS,
}
