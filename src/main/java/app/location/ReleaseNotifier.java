package app.location;

import com.google.android.gms.common.api.internal.k_2;

/**
 * On delivery, releases the registry of the owning LocationListenerOwner. The listener argument is
 * ignored.
 */
final class ReleaseNotifier implements k_2.b_2 {
    final LocationListenerOwner owner;

    ReleaseNotifier(LocationListenerOwner owner) {
        this.owner = owner;
    }

    @Override
    public final void b() { }

    @Override
    public final void a(Object o) {
        LocationListenerOwner.registryOf(this.owner).release();
    }
}
