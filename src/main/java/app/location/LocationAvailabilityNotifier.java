package app.location;


import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;

/**
 * Delivers one LocationAvailability to the LocationCallback passed to notifyListener. The impl argument is not
 * kept.
 */
final class LocationAvailabilityNotifier implements ListenerHolder.Notifier {
    final LocationAvailability result;

    LocationAvailabilityNotifier(LocationCallbackImpl impl, LocationAvailability result) {
        this.result = result;
    }

    @Override
    public final void onNotifyListenerFailed() { }

    @Override
    public final void notifyListener(Object o) {
        ((LocationCallback) o).onLocationAvailability(this.result);
    }
}
