/*
 * Receives location results, availability changes and removal from the location service. Each is
 * forwarded to the listener holder kept in a ListenerRegistry, so the registered LocationCallback
 * runs wherever that holder delivers. withListener places the holder in the registry, and every
 * event reads it back through getListenerHolder. On removal, a FlushNotifier later releases the
 * registry.
 */
package app.location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import locationapi.LocationCallbackStub;

/**
 * Each event is wrapped in a notifier and handed to the registry's listener holder through notifyListener. The
 * listener is never called directly.
 */
final class LocationCallbackImpl extends LocationCallbackStub {
    private final ListenerRegistry registry;

    LocationCallbackImpl(ListenerRegistry registry) {
        this.registry = registry;
    }

    /**
     * Stores the given holder in the registry and returns this for chaining.
     */
    final LocationCallbackImpl withListener(ListenerHolder registry) {
        this.registry.register(registry);
        return this;
    }

    final void flush() {
        // Clears the listener reference held by the current holder.
        this.registry.getListenerHolder().clear();
    }

    @Override
    public final void onLocationResult(LocationResult locationResult) {
        this.registry.getListenerHolder().notifyListener(new LocationResultNotifier(this, locationResult));
    }

    @Override
    public final void onLocationAvailability(LocationAvailability locationAvailability) {
        this.registry.getListenerHolder().notifyListener(new LocationAvailabilityNotifier(this, locationAvailability));
    }

    @Override
    public final void onRemoved() {
        // Removal is also routed through the holder, so the registry is released on the holder's
        // delivery path rather than on the calling thread.
        this.registry.getListenerHolder().notifyListener(new FlushNotifier(this));
    }

    /**
     * Static accessor that FlushNotifier uses to reach the registry.
     */
    static ListenerRegistry registryOf(LocationCallbackImpl impl) {
        return impl.registry;
    }
}
