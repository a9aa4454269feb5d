package app.location;

import com.google.android.gms.common.api.internal.k_2;

/**
 * On delivery, releases the registry of the owning LocationCallbackImpl. The listener argument is
 * ignored.
 */
final class FlushNotifier implements k_2.b_2 {
    final LocationCallbackImpl impl;

    FlushNotifier(LocationCallbackImpl impl) {
        this.impl = impl;
    }

    @Override
    public final void b() { }

    @Override
    public final void a(Object o) {
        LocationCallbackImpl.registryOf(this.impl).release();
    }
}
