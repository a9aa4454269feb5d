package app.location;

import app.locationapi.LocationCallback;

import com.google.android.gms.common.api.internal.k_2;
import com.google.android.gms.location.LocationAvailability;

/**
 * Delivers one LocationAvailability to the LocationCallback passed to a. The impl argument is not
 * kept.
 */
final class LocationAvailabilityNotifier implements k_2.b_2 {
    final LocationAvailability result;

    LocationAvailabilityNotifier(LocationCallbackImpl impl, LocationAvailability result) {
        this.result = result;
    }

    @Override
    public final void b() { }

    @Override
    public final void a(Object o) {
        ((LocationCallback) o).onLocationAvailability(this.result);
    }
}
