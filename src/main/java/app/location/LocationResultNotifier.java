package app.location;


import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * Delivers one LocationResult to the LocationCallback passed to notifyListener. The impl argument is not kept.
 */
final class LocationResultNotifier implements ListenerHolder.Notifier {
    final LocationResult result;

    LocationResultNotifier(LocationCallbackImpl impl, LocationResult result) {
        this.result = result;
    }

    @Override
    public final void onNotifyListenerFailed() { }

    @Override
    public final void notifyListener(Object o) {
        ((LocationCallback) o).onLocationResult(this.result);
    }
}
