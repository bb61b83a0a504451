/*
 * Wraps the CrowdConnected SDK as a LanneLio location provider. A start runs under a mutex: it
 * checks that the provider is not closed, reports config problems and missing permissions, then
 * starts the SDK and suspends until the continuation handed to the status callback resumes. After
 * that it registers a position callback, sets aliases and, if heading is enabled, starts a heading
 * source. Incoming positions are mapped by location type to LanneLioPosition and passed to
 * positionCallback on the main dispatcher. Stop and close tear down under the same mutex, and the
 * started flag gates repeated starts, stops and incoming positions.
 */
package com.lannelio.crowdconnected

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.MainThread
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.locationProvider.LanneLioLocationProviderDelegate
import com.lannelio.fplan.api.locationProvider.ILanneLioLocationProvider
import com.lannelio.fplan.api.locationProvider.model.LanneLioFloorType
import com.lannelio.fplan.api.locationProvider.model.LanneLioLocationProviderType
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import java.io.Closeable
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.crowdconnected.android.core.Configuration
import net.crowdconnected.android.core.ConfigurationBuilder
import net.crowdconnected.android.core.CrowdConnected
import net.crowdconnected.android.core.StatusCallback
import net.crowdconnected.android.geo.GeoModule
import net.crowdconnected.android.ips.IPSModule
import kotlin.coroutines.resumeWithException

/**
 * Open so subclasses can override buildConfiguration and configureModules to change the SDK setup.
 */
open class LanneLioCrowdConnectedLocationProvider(
    appContext: Context,
    private val settings: LanneLioCrowdConnectedLocationProviderSettings
) : ILanneLioLocationProvider, Closeable {

    /**
     * Receives config, permission and start errors; close sets it to null, so nothing is reported
     * after closing.
     */
    override var lanneLioLocationProviderDelegate: LanneLioLocationProviderDelegate? = null

    /**
     * startSdk casts this to Application, so it must be the app's Application instance or the
     * start fails with a ClassCastException.
     */
    private val context = appContext.applicationContext
    /**
     * SupervisorJob keeps one failed child from cancelling the others; Main.immediate runs
     * launched work at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Serializes start, stop and close; because start holds it across startSdk's suspension, a
     * stop or close waits until the SDK has answered.
     */
    private val lock = Mutex()
    /**
     * Read without the lock from the SDK position callback, hence volatile.
     */
    @Volatile private var started = false
    @Volatile private var lifecycleBound = false
    /**
     * close uses compareAndSet on this so its teardown is scheduled only once.
     */
    private val isClosed = AtomicBoolean(false)

    /**
     * Non-null only when heading is enabled and its start succeeded; the position callback reads
     * its azimuth.
     */
    private var azimuthProvider: LanneLioAzimuthProvider? = null

    companion object {
        /**
         * Lists candidate permissions and returns only those not granted, so an empty list means
         * all are granted; e.g. on API 31 with background allowed the candidates are fine
         * location, BLUETOOTH_SCAN, BLUETOOTH_CONNECT and ACCESS_BACKGROUND_LOCATION.
         */
        fun missingPermissions(ctx: Context, s: LanneLioCrowdConnectedLocationProviderSettings): List<String> {
            val need = mutableListOf<String>()
            need += Manifest.permission.ACCESS_FINE_LOCATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                need += Manifest.permission.BLUETOOTH_SCAN
                need += Manifest.permission.BLUETOOTH_CONNECT
            } else {
                need += Manifest.permission.BLUETOOTH
                need += Manifest.permission.BLUETOOTH_ADMIN
                need += Manifest.permission.ACCESS_COARSE_LOCATION
            }
            // Below API 29 no background permission is added, but preflightValidate reports that
            // case as an error.
            if (s.isAllowedInBackground) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    need += Manifest.permission.ACCESS_BACKGROUND_LOCATION
                }
            }
            return need.filter { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }
        }
    }

    fun missingPermissions(): List<String> = missingPermissions(context, settings)

    /**
     * Collects every problem into one delegate error without throwing, so the start continues;
     * e.g. a blank token plus a missing icon with background on gives "CrowdConnected config
     * error(s): missingToken, missingForegroundServiceIcon".
     */
    private fun preflightValidate(s: LanneLioCrowdConnectedLocationProviderSettings) {
        val problems = mutableListOf<String>()

        if (s.appKey.isBlank()) problems += "missingAppKey"
        if (s.token.isBlank()) problems += "missingToken"
        if (s.secret.isBlank()) problems += "missingSecret"

        if (s.isAllowedInBackground) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                problems += "backgroundRequiresApi29Plus"
            }
            // buildConfiguration adds notification info only when both text and icon are present.
            if (s.notificationText.isNullOrBlank()) problems += "missingForegroundServiceNotificationText"
            if (s.serviceIcon == null) problems += "missingForegroundServiceIcon"
        }

        if (problems.isNotEmpty()) {
            val err = LanneLioError.LocationProviderError(
                message = "CrowdConnected config error(s): ${problems.joinToString(", ")}"
            )
            lanneLioLocationProviderDelegate?.errorOccurred(
                err,
                LanneLioLocationProviderType.CrowdConnected
            )
        }
    }

    /**
     * Non-suspending start: onStarted runs only after the suspend start returns normally, and
     * onError gets any throwable, including the closed check and the permission error.
     */
    @MainThread
    @OptIn(DelicateCoroutinesApi::class)
    internal fun startUpdatingLocationInternal(
        onStarted: () -> Unit = {},
        onError: (Throwable) -> Unit = {}
    ) {
        // ATOMIC still runs a start made after close() has cancelled the scope, so the closed check
        // reaches onError.
        scope.launch(start = CoroutineStart.ATOMIC) {
            // Catching Throwable also catches CancellationException, which then goes to onError.
            try {
                startUpdatingLocation()
                onStarted()
            } catch (t: Throwable) {
                onError(t)
            }
        }
    }

    /**
     * Idempotent: a call while already started returns without doing anything.
     */
    @MainThread
    override suspend fun startUpdatingLocation() {
        lock.withLock {
            // Throws IllegalStateException once close has run.
            check(!isClosed.get()) { "Provider is closed" }
            if (started) return

            preflightValidate(settings)

            val missing = missingPermissions(context, settings)
            if (missing.isNotEmpty()) {
                val err = LanneLioError.LocationProviderError(
                    message = "missingRuntimePermission: $missing"
                )
                lanneLioLocationProviderDelegate?.errorOccurred(
                    err,
                    LanneLioLocationProviderType.CrowdConnected
                )
                // Throws after reporting, so the SDK is not started and started stays false; a
                // later call tries again.
                error("CrowdConnected permissions missing: $missing")
            }

            // The SDK must be started first, because registerPositionCallback and applyAliases
            // return silently when getInstance is null.
            startSdk(settings)
            registerPositionCallback()
            applyAliases(settings.aliases)

            if (settings.isHeadingEnabled) {
                // The listener is empty; the azimuth is read from the property each time a
                // position arrives.
                azimuthProvider = LanneLioAzimuthProvider(context) { }

                // If start does not return true, the provider is dropped and positions carry a
                // null azimuth.
                val ok = azimuthProvider?.start() == true
                if (!ok) azimuthProvider = null
            }

            // Set last, so any earlier exception leaves the provider not started.
            started = true
        }
    }

    /**
     * Asynchronous, so it returns before the teardown runs. Clearing started first makes position
     * callbacks drop updates that arrive during teardown, and runCatching keeps an SDK failure
     * from skipping the heading stop.
     */
    override fun stopUpdatingLocation() {
        scope.launch {
            lock.withLock {
                if (!started) return@launch
                started = false

                runCatching { deregisterPositionCallback() }
                runCatching { CrowdConnected.getInstance()?.stop() }

                azimuthProvider?.stop()
                azimuthProvider = null
            }
        }
    }

    override fun close() {
        if (!isClosed.compareAndSet(false, true)) return
        // Cleanup must finish even though the scope is cancelled at the end
        scope.launch(Dispatchers.Main.immediate + NonCancellable) {
            lock.withLock {
                runCatching { deregisterPositionCallback() }
                runCatching { CrowdConnected.getInstance()?.stop() }

                azimuthProvider?.stop()
                azimuthProvider = null

                started = false
                lanneLioLocationProviderDelegate = null
            }
            // After this, positions launched by the SDK callback are no longer delivered.
            scope.cancel()
        }
    }

    /**
     * Binds to the first owner only. On destroy it stops, closes and removes its observer; since
     * close is final, this provider cannot start again after that.
     */
    @MainThread
    @JvmOverloads
    fun startUpdatingLocation(
        owner: LifecycleOwner,
        onStarted: () -> Unit = {},
        onError: (Throwable) -> Unit = {}
    ) {
        // Repeated calls add no extra observers, even when they pass a different owner.
        if (!lifecycleBound) {
            lifecycleBound = true
            owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    stopUpdatingLocation()
                    close()
                    owner.lifecycle.removeObserver(this)
                    lifecycleBound = false
                }
            })
        }
        startUpdatingLocationInternal(onStarted, onError)
    }

    protected open fun buildConfiguration(
        s: LanneLioCrowdConnectedLocationProviderSettings,
        statusCallback: StatusCallback
    ): Configuration {
        val builder = ConfigurationBuilder()
            .withAppKey(s.appKey)
            .withToken(s.token)
            .withSecret(s.secret)
            .withStatusCallback(statusCallback)

        configureModules(builder, s)

        // Notification info is added only when both parts are present, matching the checks in
        // preflightValidate.
        if (!s.notificationText.isNullOrBlank() && s.serviceIcon != null) {
            builder.withServiceNotificationInfo(
                s.notificationText,
                s.serviceIcon
            )
        }

        return builder.build()
    }

    protected open fun configureModules(
        builder: ConfigurationBuilder,
        s: LanneLioCrowdConnectedLocationProviderSettings
    ) {
        // ALL adds both the IPS and the Geo module.
        when (s.navigationType) {
            LanneLioCrowdConnectedNavigationType.IPS -> builder.addModule(IPSModule())
            LanneLioCrowdConnectedNavigationType.GEO -> builder.addModule(GeoModule())
            LanneLioCrowdConnectedNavigationType.ALL -> { builder.addModule(IPSModule()); builder.addModule(GeoModule()) }
        }
    }

    private suspend fun startSdk(s: LanneLioCrowdConnectedLocationProviderSettings) {
        withContext(Dispatchers.Main.immediate) {
            suspendCancellableCoroutine<Unit> { cont ->
                val cb = LanneLioCrowdConnectedLocationProviderStartSdkCallback(cont, this@LanneLioCrowdConnectedLocationProvider)
                val cfg = buildConfiguration(s, cb)
                try {
                    // If start throws synchronously, the exception is passed to the continuation
                    // instead of escaping the callback block.
                    CrowdConnected.start(context as Application, cfg)
                } catch (t: Throwable) {
                    // The check skips resuming when the continuation was already resumed or
                    // cancelled.
                    if (cont.isActive) cont.resumeWithException(t)
                }
                // If the waiting coroutine is cancelled, the SDK is stopped so it doesn't keep
                // running without a started provider.
                cont.invokeOnCancellation { runCatching { CrowdConnected.getInstance()?.stop() } }
            }
        }
    }

    private fun registerPositionCallback() {
        val cc = CrowdConnected.getInstance() ?: return
        cc.registerPositionCallback { position ->
            if (!started) return@registerPositionCallback

            // The type is upper-cased with Locale.ROOT, so "ips" matches "IPS"; a null type
            // becomes an empty string and takes the else branch, which fills both pixel and
            // geographic fields.
            val locType = position.locationType?.toString()?.uppercase(Locale.ROOT) ?: ""
            val floorIndex = position.floor?.let { LanneLioFloorType.Index(it) }

            val azimuthNow = azimuthProvider?.azimuth

            val mapped = when (locType) {
                "IPS" -> LanneLioPosition(
                    positionX   = position.xPixels,
                    positionY   = position.yPixels,
                    floor       = floorIndex,
                    azimuth     = azimuthNow,
                    latitude    = null,
                    longitude   = null
                )
                "GEO" -> LanneLioPosition(
                    positionX   = null,
                    positionY   = null,
                    floor       = floorIndex,
                    azimuth     = azimuthNow,
                    latitude    = position.latitude,
                    longitude   = position.longitude
                )
                else -> LanneLioPosition(
                    positionX   = position.xPixels,
                    positionY   = position.yPixels,
                    floor       = floorIndex,
                    azimuth     = azimuthNow,
                    latitude    = position.latitude,
                    longitude   = position.longitude
                )
            }

            // Hands the update to the main thread through the scope, so nothing is delivered once
            // the scope is cancelled.
            scope.launch(Dispatchers.Main.immediate) {
                positionCallback(mapped)
            }
        }
    }

    private fun deregisterPositionCallback() {
        CrowdConnected.getInstance()?.deregisterPositionCallback()
    }

    /**
     * Sets each alias on its own; a failing alias is ignored and the rest are still applied.
     */
    private fun applyAliases(aliases: Map<String, String>) {
        if (aliases.isEmpty()) return
        val cc = CrowdConnected.getInstance() ?: return
        aliases.forEach { (k, v) -> runCatching { cc.setAlias(k, v) } }
    }
}
