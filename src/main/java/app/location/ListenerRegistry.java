package app.location;

import com.google.android.gms.common.api.internal.k_2;

/**
 * Owns a k_2 listener holder. register supplies it, getListenerHolder returns it, and release is
 * called on removal.
 */
public interface ListenerRegistry {
    void release();

    k_2 getListenerHolder();

    void register(k_2 listener);
}
