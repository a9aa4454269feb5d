/*
 * Checks GeoDistanceCalculator on known cases: pathDistance answers kilometres, about 344 for
 * Paris to London, about 111.3 for one degree of longitude at the equator, 0 between a point and
 * itself. distanceBetween answers the same distance in metres.
 */
package app.geo.metrics

import fr.melterix.melterix_motion.sdk.data.SensorRecording
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeoDistanceCalculatorTest {
    private fun point(latitude: Double, longitude: Double) =
        SensorRecording.LocationRecording(latitude, longitude, null, null, null, null, 0L)

    @Test
    fun givesKnownDistancesInKilometresAndMetres() {
        val calculator = GeoDistanceCalculator()
        val paris = point(48.8566, 2.3522)
        val london = point(51.5074, -0.1278)
        assertEquals(344.0, calculator.pathDistance(paris, london), 1.0)
        assertEquals(calculator.pathDistance(paris, london) * 1000, calculator.distanceBetween(paris, london), 1e-6)
        assertEquals(111.3, calculator.pathDistance(point(0.0, 0.0), point(0.0, 1.0)), 0.1)
        assertEquals(0.0, calculator.pathDistance(paris, paris), 1e-9)
    }
}
