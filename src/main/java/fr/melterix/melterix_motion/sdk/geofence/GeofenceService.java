package fr.melterix.melterix_motion.sdk.geofence;

import android.app.PendingIntent;
import android.location.Location;

import app.scheduling.CancellableTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

/**
 * Location-based callbacks for geofencing; each operation reports through onSuccess or onFailure.
 */
public interface GeofenceService {
    void addGeofence(@NotNull Location location, float geofenceRadius,
                     @NotNull PendingIntent pendingIntent,
                     @NotNull Function0<Unit> onSuccess, @NotNull Function1<? super Exception, Unit> onFailure);

    void removeGeofence(
            @NotNull PendingIntent pendingIntent,
            @NotNull Function0<Unit> onSuccess, @NotNull Function1<? super Exception, Unit> onFailure);

    @NotNull
    CancellableTask getCurrentLocation(int timeoutMillis, CancellableTask previous, @NotNull Function1<? super Location, Unit> callback);

    final class DefaultImpls {
        // Default-argument bridge: bit 1 of mask marks an omitted previous task.
        public static CancellableTask getCurrentLocation$default (GeofenceService self, int timeoutMillis, CancellableTask previous, Function1 callback, int mask, Object marker) {
            // A non-null marker means a super call with default arguments, which is rejected.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getCurrentLocation");
            } else {
                boolean usePreviousDefault = true;
                if ((mask & 2) == 0) {
                    usePreviousDefault = false;
                }
                // An omitted previous argument is replaced by null, whatever value was passed in.
                if (usePreviousDefault) {
                    previous = null;
                }
                return self.getCurrentLocation(timeoutMillis, previous, callback);
            }
        }
    }
}
