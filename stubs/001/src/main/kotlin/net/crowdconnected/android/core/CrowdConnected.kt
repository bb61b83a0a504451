// Stand-in for CrowdConnected SDK 1 (the positioning service and its beacons), as part 001 calls
// it. It keeps what it is given and computes no position itself: positions come in through
// feedPosition, the stand-in's sensor feed, and go to the registered position callback while the
// SDK runs.
package net.crowdconnected.android.core

import android.app.Application

interface Module

interface StatusCallback {
    fun onStartUpSuccess()
    fun onStartUpFailure(reason: String)
    fun onRuntimeError(error: String)
}

data class Position(
    val locationType: String?,
    val floor: Int?,
    val xPixels: Double?,
    val yPixels: Double?,
    val latitude: Double?,
    val longitude: Double?,
)

class Configuration internal constructor(
    val appKey: String,
    val token: String,
    val secret: String,
    val statusCallback: StatusCallback?,
    val modules: List<Module>,
    val notificationText: String?,
    val notificationIcon: Int?,
)

class ConfigurationBuilder {
    private var appKey = ""
    private var token = ""
    private var secret = ""
    private var statusCallback: StatusCallback? = null
    private val modules = mutableListOf<Module>()
    private var notificationText: String? = null
    private var notificationIcon: Int? = null

    fun withAppKey(appKey: String) = apply { this.appKey = appKey }
    fun withToken(token: String) = apply { this.token = token }
    fun withSecret(secret: String) = apply { this.secret = secret }
    fun withStatusCallback(callback: StatusCallback) = apply { statusCallback = callback }
    fun addModule(module: Module) = apply { modules += module }
    fun withServiceNotificationInfo(text: String, icon: Int) = apply { notificationText = text; notificationIcon = icon }

    fun build() = Configuration(appKey, token, secret, statusCallback, modules.toList(), notificationText, notificationIcon)
}

class CrowdConnected private constructor(val application: Application, val configuration: Configuration) {
    val aliases = mutableMapOf<String, String>()
    private var positionCallback: ((Position) -> Unit)? = null

    fun registerPositionCallback(callback: (Position) -> Unit) {
        positionCallback = callback
    }

    fun deregisterPositionCallback() {
        positionCallback = null
    }

    fun setAlias(key: String, value: String) {
        aliases[key] = value
    }

    fun stop() {
        positionCallback = null
        if (instance === this) instance = null
    }

    companion object {
        @Volatile private var instance: CrowdConnected? = null

        @JvmStatic fun getInstance(): CrowdConnected? = instance

        /** A blank credential fails the start through the status callback; otherwise the SDK runs. */
        @JvmStatic fun start(application: Application, configuration: Configuration) {
            val blank = mapOf("appKey" to configuration.appKey, "token" to configuration.token, "secret" to configuration.secret)
                .filterValues { it.isBlank() }.keys
            if (blank.isNotEmpty()) {
                configuration.statusCallback?.onStartUpFailure("Missing credentials: ${blank.joinToString(", ")}")
                return
            }
            instance = CrowdConnected(application, configuration)
            configuration.statusCallback?.onStartUpSuccess()
        }

        /** The sensor feed: hands a position to the running SDK's position callback, if any. */
        @JvmStatic fun feedPosition(position: Position) {
            instance?.positionCallback?.invoke(position)
        }
    }
}
