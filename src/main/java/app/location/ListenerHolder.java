/*
 * Keeps one current framework ListenerHolder behind the object's lock and swaps it when register
 * is called.
 */
package app.location;

final class ListenerHolder implements ListenerRegistry {

    private com.google.android.gms.common.api.internal.ListenerHolder holder;

    ListenerHolder(com.google.android.gms.common.api.internal.ListenerHolder holder) {
        this.holder = holder;
    }

    @Override
    public final synchronized void register(com.google.android.gms.common.api.internal.ListenerHolder callback) {
        com.google.android.gms.common.api.internal.ListenerHolder holder = this.holder;
        // Registering a different holder clears the old one before replacing it; registering the
        // same holder again changes nothing.
        if(holder != callback) {
            holder.clear();
            this.holder = callback;
        }
    }

    @Override
    public final synchronized com.google.android.gms.common.api.internal.ListenerHolder getListenerHolder() {
        return holder;
    }

    @Override
    public final void release() {

    }
}
