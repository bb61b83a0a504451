// What the host app and its user do around either part's provider under Robolectric: grants,
// dialogs answered, a delegate that records, the heading sensor. Part 002's tests compile this file too.
package com.lannelio.crowdconnected

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.os.Looper
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.FragmentActivity
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.locationProvider.LanneLioLocationProviderDelegate
import com.lannelio.fplan.api.locationProvider.model.LanneLioLocationProviderType
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import kotlin.math.cos
import kotlin.math.sin

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Order matters: tests compare these lists with assertEquals, and missingPermissions keeps this
 * order.
 */
val FOREGROUND = listOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.BLUETOOTH_SCAN,
    Manifest.permission.BLUETOOTH_CONNECT,
)

/**
 * Grants are made on the application shadow, so permission checks see them as held.
 */
fun grant(vararg perms: String) = shadowOf(app).grantPermissions(*perms)

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

fun startedActivity(): FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

/** Records what the host would receive, and whether each position came on the main thread. */
class RecordingDelegate : LanneLioLocationProviderDelegate {
    val positions = mutableListOf<LanneLioPosition>()
    val errors = mutableListOf<String>()
    var allOnMainThread = true

    override fun positionDidChange(position: LanneLioPosition) {
        // A single position off the main thread makes this false for the rest of the test.
        allOnMainThread = allOnMainThread && Looper.myLooper() == Looper.getMainLooper()
        positions += position
    }

    override fun errorOccurred(error: LanneLioError, providerType: LanneLioLocationProviderType) {
        // The cast fails the test for any error that is not a LocationProviderError.
        errors += (error as LanneLioError.LocationProviderError).message
    }
}

/** A rotation-vector event for a device turned to the given compass heading, in degrees. */
fun rotationEvent(sensor: Sensor, heading: Double): SensorEvent {
    // This is a rotation about the z axis by minus the heading, as the quaternion (0, 0, sin half,
    // cos half). For 90 degrees, half is -π/4 and the values are (0, 0, -0.707, 0.707).
    val half = Math.toRadians(-heading) / 2
    return SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(1)
        .setValues(floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat())).build()
}

/**
 * Registering with the shadow SensorManager lets the provider find the sensor, so call this before
 * starting a heading.
 */
fun rotationSensor(): Sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also {
    shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(it)
}

val sensors: ShadowSensorManager get() = shadowOf(app.getSystemService(SensorManager::class.java))

/**
 * Answers the last permission dialog of the activity as a user would tap it, through the system's
 * own dispatch (which also lets the activity ask again); returns what it asked. A dialog that the
 * system cancels answers for no permission at all.
 */
fun answerDialog(activity: Activity, allow: Boolean, cancelled: Boolean = false): List<String> {
    val request = shadowOf(activity).lastRequestedPermission
    // A cancelled dialog answers with empty name and result arrays.
    val names = if (cancelled) emptyArray() else request.requestedPermissions
    // Granting before dispatch means the callback already sees the permissions as held.
    if (allow) grant(*names)
    val results = IntArray(names.size) {
        if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    }
    val answer = Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
    // The result goes through Activity's own dispatchRequestPermissionsResult, reached by
    // reflection, so fragments and result registries receive it as they would from the system.
    ReflectionHelpers.callInstanceMethod<Unit>(
        Activity::class.java, activity, "dispatchRequestPermissionsResult",
        ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode), ClassParameter.from(Intent::class.java, answer),
    )
    // The idle runs work posted by the callback, including a follow-up request.
    idleMain()
    // This returns what was asked, even when the answer was cancelled.
    return request.requestedPermissions.toList()
}

/**
 * A registry that answers each launch at once: permissions granted (and so held) or denied, and an
 * activity started for a result (the Bluetooth dialog) as OK or cancelled.
 */
class AnsweringRegistry(private val allow: Boolean) : ActivityResultRegistry() {
    val asked = mutableListOf<List<String>>()

    override fun <I, O> onLaunch(
        requestCode: Int,
        contract: ActivityResultContract<I, O>,
        input: I,
        options: ActivityOptionsCompat?,
    ) {
        // An Intent input is a start-for-result launch. Its action is recorded, and allow answers
        // RESULT_OK.
        if (input is Intent) {
            asked += listOf(input.action!!)
            dispatchResult(requestCode, ActivityResult(if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null))
            return
        }
        // RequestMultiplePermissions takes an array and expects a map back; RequestPermission
        // takes a single name and expects a Boolean.
        val perms = if (input is Array<*>) input.map { it as String } else listOf(input as String)
        asked += perms
        if (allow) grant(*perms.toTypedArray())
        dispatchResult(requestCode, if (input is Array<*>) perms.associateWith { allow } else allow)
    }

    val owner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry get() = this@AnsweringRegistry
    }
}
