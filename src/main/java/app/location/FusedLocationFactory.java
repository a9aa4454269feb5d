package app.location;

import android.content.Context;
import android.os.Looper;

import app.common.ClientSettings;

import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.internal.n_2;

/**
 * Builds a new LocationClient for each connection from the context, looper, settings and
 * connection callbacks.
 */
final class FusedLocationFactory extends a_2.a_3 {
    FusedLocationFactory() {
    }

    @Override
    public final a_2.f_2 d(Context context, Looper looper, ClientSettings clientSettings, Object options,
            com.google.android.gms.common.api.internal.f_2 connectionCallbacks, n_2 connectionFailedListener) {
        // options must be castable to a_2.d_2.c_2, otherwise this throws ClassCastException.
        a_2.d_2.c_2 fusedOptions = (a_2.d_2.c_2) options;
        return new LocationClient(context, looper, clientSettings, connectionCallbacks, connectionFailedListener);
    }
}
