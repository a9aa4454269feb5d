package app.location;

/**
 * Holds the current listener. It can be swapped later without a new registration.
 */
final class ListenerHolder implements ListenerRegistry {

    private com.google.android.gms.common.api.internal.k_2 holder;

    ListenerHolder(com.google.android.gms.common.api.internal.k_2 holder) {
        this.holder = holder;
    }

    @Override
    public final synchronized void register(com.google.android.gms.common.api.internal.k_2 callback) {
        com.google.android.gms.common.api.internal.k_2 holder = this.holder;
        if(holder != callback) {
            holder.a();
            this.holder = callback;
        }
    }

    @Override
    public final synchronized com.google.android.gms.common.api.internal.k_2 getListenerHolder() {
        return holder;
    }

    /**
     * Releasing does nothing here, because the holder stays in place.
     */
    @Override
    public final void release() {

    }
}
