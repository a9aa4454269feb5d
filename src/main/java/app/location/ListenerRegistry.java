package app.location;

import com.google.android.gms.common.api.internal.ListenerHolder;

/**
 * Owns a GMS ListenerHolder. register supplies it, getListenerHolder returns it, and release is
 * called on removal.
 */
public interface ListenerRegistry {
    void release();

    ListenerHolder getListenerHolder();

    void register(ListenerHolder listener);
}
