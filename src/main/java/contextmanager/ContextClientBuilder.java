/*
 * Builds the connected ContextManagerClient for ContextManager.API from the options, looper and
 * callbacks that the API framework passes to buildClient.
 */
package contextmanager;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.awareness.contextmanager.ContextManagerClient;

import com.google.android.gms.common.internal.ClientSettings;

final class ContextClientBuilder extends com.google.android.gms.common.api.Api.AbstractClientBuilder {

    @Override
    public final com.google.android.gms.common.api.Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings,
            Object options, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // The cast assumes options came through ContextManager.API, so any other non-null options
        // type throws ClassCastException here.
        return new ContextManagerClient(context, looper, clientSettings, (ContextManagerOptions) options, connectionCallbacks,
                connectionFailedListener);
    }

}
