package app.location;

import android.location.Location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationListener;

/**
 * Delivers one Location to the LocationListener passed to notifyListener. The owner argument is not kept.
 */
final class LocationChangedNotifier implements ListenerHolder.Notifier {
    final Location location;

    LocationChangedNotifier(LocationListenerOwner owner, Location location) {
        this.location = location;
    }

    @Override
    public final void onNotifyListenerFailed() { }

    @Override
    public final void notifyListener(Object o) {
        ((LocationListener) o).onLocationChanged(this.location);
    }
}
