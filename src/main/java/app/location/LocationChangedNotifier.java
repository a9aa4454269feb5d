package app.location;

import android.location.Location;

import app.locationapi.LocationListener;

import com.google.android.gms.common.api.internal.k_2;

/**
 * Delivers one Location to the LocationListener passed to a. The owner argument is not kept.
 */
final class LocationChangedNotifier implements k_2.b_2 {
    final Location location;

    LocationChangedNotifier(LocationListenerOwner owner, Location location) {
        this.location = location;
    }

    @Override
    public final void b() { }

    @Override
    public final void a(Object o) {
        ((LocationListener) o).onLocationChanged(this.location);
    }
}
