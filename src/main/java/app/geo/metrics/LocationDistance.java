/*
 * Contract for measuring recorded locations: a distance between two points, a separate
 * source-to-target path distance, and the mean of a list of doubles.
 */
package app.geo.metrics;

import fr.melterix.melterix_motion.sdk.data.SensorRecording;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface LocationDistance {
    double distanceBetween(@NotNull SensorRecording.LocationRecording left, @NotNull SensorRecording.LocationRecording right);

    double average(@NotNull List<Double> data);

    double pathDistance(@NotNull SensorRecording.LocationRecording source, @NotNull SensorRecording.LocationRecording target);
}
