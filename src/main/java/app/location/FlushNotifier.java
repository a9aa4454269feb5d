/*
 * Listener-holder notifier for a LocationCallbackImpl. When it runs, it releases that callback's
 * ListenerRegistry and ignores the listener object it is given. Delivery failures are ignored as
 * well.
 */
package app.location;

import com.google.android.gms.common.api.internal.ListenerHolder;

final class FlushNotifier implements ListenerHolder.Notifier {
    final LocationCallbackImpl impl;

    FlushNotifier(LocationCallbackImpl impl) {
        this.impl = impl;
    }

    @Override
    public final void onNotifyListenerFailed() { }

    @Override
    public final void notifyListener(Object o) {
        LocationCallbackImpl.registryOf(this.impl).release();
    }
}
