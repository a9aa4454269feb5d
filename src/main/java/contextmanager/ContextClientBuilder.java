package contextmanager;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.contextmanager.q0_2;

import common.ClientSettings;

final class ContextClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {

    @Override
    public final com.google.android.gms.common.api.a_2.f_2 c(Context context, Looper looper, ClientSettings clientSettings,
            Object options, GoogleApiClient.b_2 connectionCallbacks, GoogleApiClient.c_2 connectionFailedListener) {
        // The cast expects the ContextManagerOptions that ContextManager.API is declared with; any
        // other options type throws ClassCastException.
        return new q0_2(context, looper, clientSettings, (ContextManagerOptions) options, connectionCallbacks,
                connectionFailedListener);
    }

}
