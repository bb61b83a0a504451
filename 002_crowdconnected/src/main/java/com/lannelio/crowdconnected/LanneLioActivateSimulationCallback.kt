/*
 * Adapts the CrowdConnected SimulationCallback interface to three lambdas, forwarding connect,
 * error reason and disconnect events unchanged to the matching function.
 */
package com.lannelio.crowdconnected

import net.crowdconnected.android.core.SimulationCallback

internal class LanneLioActivateSimulationCallback(
    private val onConnected: () -> Unit,
    private val onError: (String) -> Unit,
    private val onDisconnected: () -> Unit
) : SimulationCallback {
    override fun onSimulationConnected() = onConnected()
    override fun onSimulationError(reason: String) = onError(reason)
    override fun onSimulationDisconnected() = onDisconnected()
}
