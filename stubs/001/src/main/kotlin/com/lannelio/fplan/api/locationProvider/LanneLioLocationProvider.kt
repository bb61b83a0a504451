// Stand-in for the floor-plan SDK's host API (types only), as part 001 calls it: the provider
// interface that the host starts and stops, and the delegate that it hands positions and errors to.
package com.lannelio.fplan.api.locationProvider

import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.locationProvider.model.LanneLioLocationProviderType
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition

interface ILanneLioLocationProvider {
    var lanneLioLocationProviderDelegate: LanneLioLocationProviderDelegate?
    suspend fun startUpdatingLocation()
    fun stopUpdatingLocation()
}

interface LanneLioLocationProviderDelegate {
    fun positionDidChange(position: LanneLioPosition)
    fun errorOccurred(error: LanneLioError, providerType: LanneLioLocationProviderType)
}
