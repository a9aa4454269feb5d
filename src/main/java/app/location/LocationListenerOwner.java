/*
 * Binder the location service calls back for one registered listener. dispatchTransaction decodes
 * the incoming calls and forwards each to the listener holder of the current ListenerRegistry.
 * LocationClient swaps that holder when the same listener is requested again, and also calls
 * onRemoved directly for removals that skip the service.
 */
package app.location;

import android.location.Location;
import android.os.Parcel;

import locationapi.LocationEventSink;

/**
 * The service's listener for one registered LocationListener: transaction 1 carries a Location,
 * 2 the removal. Both are handed to the registry's listener holder, as in LocationCallbackImpl.
 */
final class LocationListenerOwner extends LocationBinder implements LocationEventSink {
    private final ListenerRegistry registry;

    LocationListenerOwner(ListenerRegistry registry) {
        super("com.google.android.gms.location.ILocationListener");
        this.registry = registry;
    }

    /**
     * Lets LocationClient reach the registry of an existing owner, to re-register a new holder on
     * it.
     */
    static ListenerRegistry registryOf(LocationListenerOwner owner) {
        return owner.registry;
    }

    final void onLocationChanged(Location location) {
        // The notifier reaches whichever holder is registered at delivery time, not the one from
        // the first request.
        this.registry.getListenerHolder().notifyListener(new LocationChangedNotifier(this, location));
    }

    @Override
    public final void onRemoved() {
        this.registry.getListenerHolder().notifyListener(new ReleaseNotifier(this));
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel parcel, Parcel reply, int flags) {
        if (code == 1) {
            Location location = (Location) ParcelUtil.readTyped(parcel, Location.CREATOR);
            ParcelUtil.ensureConsumed(parcel);
            onLocationChanged(location);
        } else if (code == 2) {
            onRemoved();
        } else {
            // Other codes are reported as not handled.
            return false;
        }
        return true;
    }
}
