/*
 * Turns rotation-vector sensor readings into a smoothed compass heading in degrees within [0,
 * 360). start registers this listener and must run before any readings arrive; stop unregisters it
 * and clears the smoothed state, so the next reading starts smoothing again. Each event becomes a
 * rotation matrix, then orientation angles, whose first element is normalised, blended into a
 * running average and published through azimuth and the optional callback.
 */
package com.lannelio.crowdconnected

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class LanneLioAzimuthProvider(
    private val context: Context,
    private val onAzimuth: ((Double) -> Unit)? = null
) : SensorEventListener {

    private var sm: SensorManager? = null
    private var rotation: Sensor? = null
    @Volatile var azimuth: Double? = null
        private set

    private val rMat = FloatArray(9)
    private val ori = FloatArray(3)

    private var ema: Double? = null

    /**
     * Returns false when the sensor service or a rotation-vector sensor is missing, or when
     * registration fails.
     */
    fun start(): Boolean {
        sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return false
        rotation = sm?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return false
        return sm?.registerListener(this, rotation, SensorManager.SENSOR_DELAY_GAME) ?: false
    }

    fun stop() {
        sm?.unregisterListener(this, rotation)
        sm = null; rotation = null
        ema = null; azimuth = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return

        SensorManager.getRotationMatrixFromVector(rMat, event.values)
        SensorManager.getOrientation(rMat, ori)

        val azDeg = Math.toDegrees(ori[0].toDouble())
        // Double remainder keeps the sign, so -90 % 360 is -90; adding 360 and taking the
        // remainder again gives 270.
        val azNorm = ((azDeg % 360.0) + 360.0) % 360.0

        // Exponential smoothing along the shortest arc between angles
        val alpha = 0.20
        // The first reading seeds the average directly. Example: ema 350, new 10 gives delta +20,
        // so the result is (350 + 4 + 360) % 360 = 354, and the heading crosses north instead of
        // swinging back through 180.
        ema = if (ema == null) {
            azNorm
        } else {
            val delta = minimalAngleDiff(ema!!, azNorm)
            (ema!! + alpha * delta + 360.0) % 360.0
        }

        azimuth = ema
        onAzimuth?.invoke(ema!!)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    // Signed difference from a to b, in degrees, folded into [-180, 180]
    private fun minimalAngleDiff(a: Double, b: Double): Double {
        var d = (b - a) % 360.0
        if (d > 180.0) d -= 360.0
        if (d < -180.0) d += 360.0
        return d
    }
}
