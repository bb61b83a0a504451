/*
 * Checks the heading source. It listens to the rotation-vector sensor, passes each smoothed
 * heading to its callback and keeps the latest in azimuth; stop clears the value and removes the
 * listener. Without a rotation sensor, start returns false.
 */
package com.lannelio.crowdconnected

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AzimuthProviderTest {

    @Test fun headingComesFromRotationVectorEventsSmoothedAlongTheShortArc() {
        val sensor = rotationSensor()
        val seen = mutableListOf<Double>()
        val azimuth = LanneLioAzimuthProvider(app) { seen += it }
        assertTrue(azimuth.start())
        sensors.sendSensorEventToListeners(rotationEvent(sensor, 350.0))
        sensors.sendSensorEventToListeners(rotationEvent(sensor, 10.0))
        // The first event is taken as it comes, since there is nothing yet to smooth against.
        assertEquals(350.0, seen[0], 0.01)
        // 350 towards 10 moves a fifth of the +20 arc, not back through 180.
        assertEquals(354.0, seen[1], 0.01)
        assertEquals(354.0, azimuth.azimuth!!, 0.01)

        azimuth.stop()
        assertNull(azimuth.azimuth)
        assertTrue(sensors.listeners.isEmpty())
    }

    @Test fun startWithoutARotationSensorReturnsFalse() {
        // No rotationSensor() call in this test, so the sensor manager offers no rotation-vector
        // sensor.
        assertFalse(LanneLioAzimuthProvider(app).start())
    }
}
