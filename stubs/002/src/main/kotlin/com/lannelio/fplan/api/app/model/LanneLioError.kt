// Stand-in for the floor-plan SDK's host API (types only), as part 002 calls it: the error that a
// provider reports to the host.
package com.lannelio.fplan.api.app.model

sealed class LanneLioError {
    data class LocationProviderError(val cause: Throwable? = null, val message: String) : LanneLioError()
}
