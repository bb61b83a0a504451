/*
 * Forwards a mapped position to the delegate and does nothing when none is set.
 */
package com.lannelio.crowdconnected

import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition

internal fun LanneLioCrowdConnectedLocationProvider.positionCallback(mapped: LanneLioPosition) {
    this.lanneLioLocationProviderDelegate?.positionDidChange(mapped)
}
