// Stand-in for the floor-plan SDK's host API (types only), as part 002 calls it: the position a
// provider reports, its floor, and the provider's type.
package com.lannelio.fplan.api.locationProvider.model

sealed class LanneLioFloorType {
    data class Index(val index: Int) : LanneLioFloorType()
}

enum class LanneLioLocationProviderType { CrowdConnected }

data class LanneLioPosition(
    val x: Double? = null,
    val y: Double? = null,
    val floorType: LanneLioFloorType? = null,
    val bearingDegrees: Double? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
