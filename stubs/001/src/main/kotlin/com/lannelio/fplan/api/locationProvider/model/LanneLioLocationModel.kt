// Stand-in for the floor-plan SDK's host API (types only), as part 001 calls it: the position a
// provider reports, its floor, and the provider's type.
package com.lannelio.fplan.api.locationProvider.model

sealed class LanneLioFloorType {
    data class Index(val index: Int) : LanneLioFloorType()
}

enum class LanneLioLocationProviderType { CrowdConnected }

data class LanneLioPosition(
    val positionX: Double?,
    val positionY: Double?,
    val floor: LanneLioFloorType?,
    val azimuth: Double?,
    val latitude: Double?,
    val longitude: Double?,
)
