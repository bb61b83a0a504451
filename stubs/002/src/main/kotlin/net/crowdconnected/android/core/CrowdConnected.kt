// Stand-in for CrowdConnected SDK 2 (the positioning service and its beacons), as part 002 calls
// it. It keeps what it is given and computes no position itself: locations come in through
// feedLocation, the stand-in's sensor feed, and go to the configured Callback while the SDK runs.
package net.crowdconnected.android.core

import android.app.Application
import java.util.UUID

/**
 * State lives in the companion object. `start` stores a single running instance, and
 * `activateSimulation` and `feedLocation` only act while one is stored. A later `start` replaces
 * it. `stop` clears it and any simulation without calling `onSimulationDisconnected`. When a
 * credential is blank, `start` returns after `onStartFailure` and leaves any earlier instance in
 * place.
 */
interface Module

interface Callback {
    fun onStartSuccess(deviceId: String)
    fun onStartFailure(errorCode: ErrorCode)
    fun onUpdateLocation(location: Location)
}

enum class ErrorCode(val message: String) {
    MISSING_CREDENTIALS("App key, client id and client secret are required"),
}

interface SimulationCallback {
    fun onSimulationConnected()
    fun onSimulationError(reason: String)
    fun onSimulationDisconnected()
}

data class Location(
    val locationType: String?,
    val floor: Int?,
    val xPixels: Double?,
    val yPixels: Double?,
    val latitude: Double?,
    val longitude: Double?,
)

class Configuration private constructor(
    val application: Application?,
    val appKey: String,
    val clientId: String,
    val clientSecret: String,
    val callback: Callback?,
    val modules: List<Module>,
    val notificationText: String?,
    val notificationIcon: Int?,
) {
    class Builder {
        private var application: Application? = null
        private var appKey = ""
        private var clientId = ""
        private var clientSecret = ""
        private var callback: Callback? = null
        private val modules = mutableListOf<Module>()
        private var notificationText: String? = null
        private var notificationIcon: Int? = null

        fun withContext(application: Application) = apply { this.application = application }
        fun withCredentials(appKey: String, clientId: String, clientSecret: String) = apply {
            this.appKey = appKey; this.clientId = clientId; this.clientSecret = clientSecret
        }
        fun withCallback(callback: Callback) = apply { this.callback = callback }
        fun addModule(module: Module) = apply { modules += module }
        fun withForegroundServiceConfig(text: String, icon: Int) = apply { notificationText = text; notificationIcon = icon }

        fun build() = Configuration(
            application, appKey, clientId, clientSecret, callback, modules.toList(), notificationText, notificationIcon
        )
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class CrowdConnected private constructor(val configuration: Configuration, val deviceId: String) {
    val aliases = mutableMapOf<String, String>()
    var isLowPowerModeEnabled = false
        private set

    fun setAlias(key: String, value: String) {
        aliases[key] = value
    }

    fun setLowPowerMode(enabled: Boolean) {
        isLowPowerModeEnabled = enabled
    }

    companion object {
        @Volatile private var instance: CrowdConnected? = null
        private var simulation: SimulationCallback? = null

        @JvmStatic fun getInstance(): CrowdConnected? = instance

        /** A blank credential fails the start through the callback; otherwise the SDK runs with a new device id. */
        @JvmStatic fun start(configuration: Configuration) {
            if (listOf(configuration.appKey, configuration.clientId, configuration.clientSecret).any { it.isBlank() }) {
                configuration.callback?.onStartFailure(ErrorCode.MISSING_CREDENTIALS)
                return
            }
            val running = CrowdConnected(configuration, UUID.randomUUID().toString())
            instance = running
            configuration.callback?.onStartSuccess(running.deviceId)
        }

        @JvmStatic fun stop() {
            instance = null
            simulation = null
        }

        @JvmStatic fun activateSimulation(token: String, callback: SimulationCallback) {
            when {
                instance == null -> callback.onSimulationError("CrowdConnected is not running")
                token.isBlank() -> callback.onSimulationError("Simulation token is blank")
                else -> {
                    simulation = callback
                    callback.onSimulationConnected()
                }
            }
        }

        @JvmStatic fun deactivateSimulation() {
            simulation?.also { simulation = null }?.onSimulationDisconnected()
        }

        /** The sensor feed: hands a location to the running SDK's callback, if any. */
        @JvmStatic fun feedLocation(location: Location) {
            instance?.configuration?.callback?.onUpdateLocation(location)
        }
    }
}
