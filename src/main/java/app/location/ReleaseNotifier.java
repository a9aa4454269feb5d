/*
 * Listener-holder notifier that releases a LocationListenerOwner's registry when it runs. It
 * ignores the listener object passed in, and delivery failures are ignored too.
 */
package app.location;

import com.google.android.gms.common.api.internal.ListenerHolder;

final class ReleaseNotifier implements ListenerHolder.Notifier {
    final LocationListenerOwner owner;

    ReleaseNotifier(LocationListenerOwner owner) {
        this.owner = owner;
    }

    @Override
    public final void onNotifyListenerFailed() { }

    @Override
    public final void notifyListener(Object o) {
        LocationListenerOwner.registryOf(this.owner).release();
    }
}
