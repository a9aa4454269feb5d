package app.location;

import app.locationapi.LocationCallback;

import com.google.android.gms.common.api.internal.k_2;
import com.google.android.gms.location.LocationResult;

/**
 * Delivers one LocationResult to the LocationCallback passed to a. The impl argument is not kept.
 */
final class LocationResultNotifier implements k_2.b_2 {
    final LocationResult result;

    LocationResultNotifier(LocationCallbackImpl impl, LocationResult result) {
        this.result = result;
    }

    @Override
    public final void b() { }

    @Override
    public final void a(Object o) {
        ((LocationCallback) o).onLocationResult(this.result);
    }
}
