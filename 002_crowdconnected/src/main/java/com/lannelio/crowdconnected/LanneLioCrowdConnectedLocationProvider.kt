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
import com.lannelio.crowdconnected.bluetooth.BluetoothUtils
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.locationProvider.LanneLioLocationProviderDelegate
import com.lannelio.fplan.api.locationProvider.ILanneLioLocationProvider
import com.lannelio.fplan.api.locationProvider.model.LanneLioFloorType
import com.lannelio.fplan.api.locationProvider.model.LanneLioLocationProviderType
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.crowdconnected.android.core.Callback
import net.crowdconnected.android.core.Configuration
import net.crowdconnected.android.core.CrowdConnected
import net.crowdconnected.android.core.Location
import net.crowdconnected.android.core.SimulationCallback
import net.crowdconnected.android.geo.GeoModule
import net.crowdconnected.android.ips.IPSModule

/**
 * CrowdConnected-driven implementation of [ILanneLioLocationProvider].
 *
 * Lifecycle semantics:
 * - [startUpdatingLocation] is idempotent, no-op while running; enforces preflight validations and runtime permissions.
 * - [stopUpdatingLocation] is idempotent; stops the SDK and the azimuth provider.
 * - [close] is idempotent and cancels provider scope, after best-effort stop.
 * - Optional [LifecycleOwner] overload auto-stops and closes on [Lifecycle.Event.ON_DESTROY].
 *
 * Threading:
 * - Control-plane operations are serialized by an internal [Mutex].
 * - SDK calls that may touch Android components are executed on [Dispatchers.Main.immediate].
 */
@Suppress("MemberVisibilityCanBePrivate", "unused", "OVERRIDE_BY_INLINE")
open class LanneLioCrowdConnectedLocationProvider(
    appContext: Context,
    private val settings: LanneLioCrowdConnectedLocationProviderSettings,
) : ILanneLioLocationProvider, Closeable {

    override var lanneLioLocationProviderDelegate: LanneLioLocationProviderDelegate? = null

    /** App context (never Activity) to avoid leaking UI. */
    private val context: Context = appContext.applicationContext

    /** Provider-scoped coroutine scope (cancelled in [close]). */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Serializes start/stop operations. */
    internal val lock = Mutex()

    /** True once SDK is started and the provider considers itself live. */
    @Volatile
    internal var started: Boolean = false

    @Volatile
    private var lifecycleBound: Boolean = false
    private val isClosed = AtomicBoolean(false)

    /** The coroutine job that performs the sequential start in preserved order. */
    private var locationJob: Job? = null

    /** Optional heading provider; enabled only if `settings.isHeadingEnabled`. */
    internal var azimuthProvider: LanneLioAzimuthProvider? = null

    /**
     * Indicates whether location updating is currently active or in the process of starting.
     *
     * Returns:
     * * `true` if the location update job is active or the service has fully started.
     * * `false` if location updating is inactive.
     */
    override val isLocationUpdating: Boolean
        get() {
            // A start still in flight counts as updating, so callers do not launch a second start
            // before started becomes true.
            return locationJob?.isActive == true || started
        }

    internal val appContext: Context
        get() = context

    /** Runtime permissions still missing for the current settings. */
    fun missingPermissions(): List<String> = missingPermissions(context, settings)

    /** Performs static sanity checks and forwards a summary error if needed. */
    private fun preflightValidate(s: LanneLioCrowdConnectedLocationProviderSettings) {
        val issues = mutableListOf<String>()

        if (s.appKey.isBlank()) issues.add("missingAppKey")
        if (s.clientId.isBlank()) issues.add("missingClientId")
        if (s.clientSecret.isBlank()) issues.add("missingClientSecret")

        // Background mode also needs API 29+ and a notification text and icon for the foreground
        // service.
        if (s.isAllowedInBackground) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                issues.add("backgroundRequiresApi29Plus")
            if (s.notificationText.isNullOrBlank()) issues.add("missingForegroundServiceNotificationText")
            if (s.serviceIcon == null) issues.add("missingForegroundServiceIcon")
        }

        // Config problems are reported together in one message, for example "missingAppKey,
        // missingClientSecret". This does not stop the start.
        if (issues.isNotEmpty()) {
            lanneLioLocationProviderDelegate?.errorOccurred(
                LanneLioError.LocationProviderError(
                    message = "CrowdConnected config error(s): ${issues.joinToString(", ")}"
                ),
                LanneLioLocationProviderType.CrowdConnected
            )
        }
    }

    @MainThread
    override fun startUpdatingLocation() {
        startUpdatingLocationInternal()
    }

    /** Stops SDK and azimuth; idempotent. */
    override fun stopUpdatingLocation() {
        // Runs under the same lock as start, so a stop issued during a start waits until that
        // start finishes and then undoes it.
        scope.launch {
            lock.withLock {
                // If the start failed or never ran, there is nothing to stop; repeat calls do
                // nothing.
                if (!started) return@withLock
                started = false
                // Errors from the SDK stop are swallowed so the azimuth provider is still
                // released.
                runCatching { CrowdConnected.stop() }
                azimuthProvider?.stop()
                azimuthProvider = null
            }
        }
    }

    /** Basic start that also auto-stops on destroy when owner overload used. */
    @JvmOverloads
    @MainThread
    fun startUpdatingLocation(
        owner: LifecycleOwner,
        onStarted: () -> Unit = {},
        onError: (Throwable) -> Unit = {},
    ) {
        // The lifecycle observer is added only once; later calls with another owner are not bound
        // until the first owner is destroyed.
        if (!lifecycleBound) {
            lifecycleBound = true
            owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
                // On destroy the provider is stopped and closed for good; a later start fails with
                // "Provider is closed".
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

    override fun close() {
        // Only the first close proceeds; later calls return at once, so cleanup is queued a single
        // time.
        if (!isClosed.compareAndSet(false, true)) return
        // Ensure stop executes on Main.immediate before cancelling scope
        scope.launch(Dispatchers.Main.immediate) {
            // NonCancellable keeps the lock wait and the SDK stop running even if the scope is
            // cancelled meanwhile.
            withContext(NonCancellable) {
                lock.withLock {
                    if (started) {
                        started = false
                        runCatching { CrowdConnected.stop() }
                        azimuthProvider?.stop()
                        azimuthProvider = null
                    }
                }
            }
            // Cancelled last, from inside its own coroutine, so the cleanup above always completes
            // first.
            scope.cancel()
        }
    }

    /**
     * Build CrowdConnected configuration. Subclasses can override to customize callback
     * or to inject test/mocked configuration if needed.
     */
    protected open fun buildConfiguration(
        s: LanneLioCrowdConnectedLocationProviderSettings,
        callback: Callback,
    ): Configuration {
        // The cast needs context to be an Application; it always comes from applicationContext.
        val builder = Configuration.builder()
            .withContext(context as Application)
            .withCredentials(s.appKey, s.clientId, s.clientSecret)
            .withCallback(callback)

        configureModules(builder, s)

        // The foreground service config is added only when both text and icon are set; if either
        // is missing it is left out.
        if (!s.notificationText.isNullOrBlank() && s.serviceIcon != null) {
            builder.withForegroundServiceConfig(s.notificationText, s.serviceIcon)
        }

        return builder.build()
    }

    /** Adds IPS/GEO modules based on settings; override to customize modules. */
    protected open fun configureModules(
        builder: Configuration.Builder,
        s: LanneLioCrowdConnectedLocationProviderSettings,
    ) {
        when (s.navigationType) {
            LanneLioCrowdConnectedNavigationType.IPS -> builder.addModule(IPSModule())
            LanneLioCrowdConnectedNavigationType.GEO -> builder.addModule(GeoModule())
            LanneLioCrowdConnectedNavigationType.ALL -> {
                builder.addModule(IPSModule()); builder.addModule(GeoModule())
            }
        }
    }

    /** Suspends until SDK says onLocationStarted/onLocationError or throws. */
    private suspend fun startSdk(s: LanneLioCrowdConnectedLocationProviderSettings) =
        withContext(Dispatchers.Main.immediate) {
            // The SDK callback and the start call may both try to resume; the shared flag lets
            // only the first one through, since a second resume would throw.
            suspendCancellableCoroutine<Unit> { cont ->
                val resumed = AtomicBoolean(false)
                val cb = LanneLioStartSdkCallback(resumed, cont, this@LanneLioCrowdConnectedLocationProvider)
                val cfg = buildConfiguration(s, cb)
                try {
                    CrowdConnected.start(cfg)
                } catch (t: Throwable) {
                    if (resumed.compareAndSet(false, true) && cont.isActive) cont.resumeWithException(t)
                }
                // If the caller is cancelled while waiting, the SDK is stopped so it does not keep
                // running with no provider marked as started.
                cont.invokeOnCancellation { runCatching { CrowdConnected.stop() } }
            }
        }

    /** Converts [Location] to [LanneLioPosition] with optional azimuth. */
    internal fun mapLocation(location: Location): LanneLioPosition {
        // An unknown or null type yields an empty string, which goes to the else branch and fills
        // in both pixel and geo fields.
        val type = location.locationType?.toString()?.uppercase() ?: ""
        // A null floor gives a position with no floor type rather than a default index.
        val floor = location.floor?.let { LanneLioFloorType.Index(it) }
        val bearing = azimuthProvider?.azimuth

        return when (type) {
            "IPS" -> LanneLioPosition(
                x = location.xPixels,
                y = location.yPixels,
                floorType = floor,
                bearingDegrees = bearing,
            )

            "GEO" -> LanneLioPosition(
                floorType = floor,
                bearingDegrees = bearing,
                latitude = location.latitude,
                longitude = location.longitude,
            )

            else -> LanneLioPosition(
                x = location.xPixels,
                y = location.yPixels,
                floorType = floor,
                bearingDegrees = bearing,
                latitude = location.latitude,
                longitude = location.longitude,
            )
        }
    }

    private fun applyAliases(aliases: Map<String, String>) {
        if (aliases.isEmpty()) return
        // With no SDK instance yet, the aliases are skipped silently.
        val cc = CrowdConnected.getInstance() ?: return
        aliases.forEach { (k, v) ->
            runCatching { cc.setAlias(k, v) }
            // ignore aliases rejected by the SDK
        }
    }
    private fun applyLowPowerMode(enabled: Boolean) {
        // Low power mode is only ever switched on here; false leaves the SDK setting as it is.
        if (!enabled) return
        runCatching { CrowdConnected.getInstance()?.setLowPowerMode(enabled) }
    }

    /** Instance convenience in case you want to toggle without restarting. */
    fun setLowPowerMode(enabled: Boolean) {
        runCatching { CrowdConnected.getInstance()?.setLowPowerMode(enabled) }
    }

    /** Activates simulation with the given token. */
    @JvmOverloads
    fun activateSimulation(
        token: String,
        onConnected: () -> Unit = {},
        onError: (String) -> Unit = {},
        onDisconnected: () -> Unit = {},
    ) {
        // Simulation needs a running SDK; otherwise onError is called at once and no callback is
        // registered.
        if (CrowdConnected.getInstance() == null) {
            onError("CrowdConnected is not running")
            return
        }
        val cb: SimulationCallback = LanneLioActivateSimulationCallback(onConnected, onError, onDisconnected)
        runCatching { CrowdConnected.activateSimulation(token, cb) }
            .onFailure { t -> onError(t.message ?: "activateSimulation failed") }
    }

    /** Deactivate simulation; safe to call even if not running. */
    fun deactivateSimulation() {
        runCatching { CrowdConnected.deactivateSimulation() }
    }

    /**
     * Starts in order: config check, permission check, Bluetooth check, SDK start,
     * then aliases, low power mode and optional heading.
     */
    @MainThread
    @OptIn(DelicateCoroutinesApi::class)
    internal fun startUpdatingLocationInternal(
        onStarted: () -> Unit = {},
        onError: (Throwable) -> Unit = {},
    ) {
        // Already running: onStarted is called again and the SDK is left untouched.
        if (started) {
            // Already running: just notify and return
            onStarted()
            return
        }

        // Ignore while a start job is still running.
        if (locationJob?.isActive == true) return

        // Launching on provider scope so that close() can cancel/cleanup. ATOMIC still runs a start
        // made after close() has cancelled the scope, as far as the closed check below.
        locationJob = scope.launch(start = CoroutineStart.ATOMIC) {
            lock.withLock {
                // This check runs under the lock, so a start queued behind close() sees the closed
                // flag and fails instead of restarting the SDK after cleanup; the delegate and
                // onError hear of it as of any failed start.
                if (isClosed.get()) {
                    val t = IllegalStateException("Provider is closed")
                    lanneLioLocationProviderDelegate?.errorOccurred(
                        LanneLioError.LocationProviderError(t, message = "CrowdConnected start failed: ${t.message}"),
                        LanneLioLocationProviderType.CrowdConnected
                    )
                    onError(t)
                    return@withLock
                }
                // A second start may have waited on the lock while the first finished; it reports
                // success without starting the SDK again.
                if (started) {
                    onStarted()
                    return@withLock
                }

                // 1) Static configuration sanity check
                preflightValidate(settings)

                // 2) Runtime permission gates
                val missing = missingPermissions()
                // A missing permission stops the start; the delegate and onError both hear about
                // it and started stays false.
                if (missing.isNotEmpty()) {
                    lanneLioLocationProviderDelegate?.errorOccurred(
                        LanneLioError.LocationProviderError(
                            message = "missingRuntimePermission: ${missing}"
                        ),
                        LanneLioLocationProviderType.CrowdConnected
                    )
                    onError(IllegalStateException("CrowdConnected permissions missing: ${missing}"))
                    return@withLock
                }

                // 3) Bluetooth warning (does not block start)
                val bleOk = BluetoothUtils.isBluetoothSupported(context)
                // Only devices that have Bluetooth get this warning; it is reported but the start
                // goes on.
                if (bleOk && !BluetoothUtils.isBluetoothEnabled(context)) {
                    lanneLioLocationProviderDelegate?.errorOccurred(
                        LanneLioError.LocationProviderError(
                            message = "bluetoothDisabled: Bluetooth must be enabled for Blue Dot functionality"
                        ),
                        LanneLioLocationProviderType.CrowdConnected
                    )
                }

                // 4) Start SDK
                try {
                    startSdk(settings)
                    // Aliases and low power mode need a live SDK instance, so they come after
                    // startSdk returns.
                    applyAliases(settings.aliases)
                    applyLowPowerMode(settings.isLowPowerModeEnabled)
                    // Optional heading provider (only if enabled in settings)
                    if (settings.isHeadingEnabled) {
                        azimuthProvider = LanneLioAzimuthProvider(context) { }
                        // A heading provider that fails to start is dropped, so mapLocation
                        // reports no bearing rather than a stale one.
                        if (azimuthProvider?.start() != true) azimuthProvider = null
                    }
                    // Set only after the SDK, aliases, low power mode and heading are all in
                    // place, so a failure above leaves started false.
                    started = true
                    onStarted()
                } catch (t: Throwable) {
                    lanneLioLocationProviderDelegate?.errorOccurred(
                        LanneLioError.LocationProviderError(t, message = "CrowdConnected start failed: ${t.message}"),
                        LanneLioLocationProviderType.CrowdConnected
                    )
                    onError(t)
                    // never mark started=true here
                }
            }
        }
    }

    companion object {
        /** Static helper to compute missing runtime permissions for the given settings. */
        fun missingPermissions(ctx: Context, s: LanneLioCrowdConnectedLocationProviderSettings): List<String> {
            // Fine location is always required; the Bluetooth permissions added depend on the API
            // level.
            val req = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
            // Android 12+ uses the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime permissions in
            // place of the older ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // BLE on 12+
                req += Manifest.permission.BLUETOOTH_SCAN
                req += Manifest.permission.BLUETOOTH_CONNECT
            } else {
                // Legacy BLE
                req += Manifest.permission.BLUETOOTH
                req += Manifest.permission.BLUETOOTH_ADMIN
                // Location is required for BLE scanning on <= 11
                req += Manifest.permission.ACCESS_COARSE_LOCATION
            }
            // Background location if enabled
            if (s.isAllowedInBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // User must grant explicit background permission (API29+)
                req += Manifest.permission.ACCESS_BACKGROUND_LOCATION
            }
            // Foreground service notification on Android 13+
            if (s.isAllowedInBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ needs notification permission so the background foreground-service
                // notification can be shown.
                req += Manifest.permission.POST_NOTIFICATIONS
            }
            // Only permissions not yet granted are returned; an empty list means start can go
            // ahead.
            return req.filter { p ->
                ContextCompat.checkSelfPermission(ctx, p) != PackageManager.PERMISSION_GRANTED
            }
        }
    }
}
