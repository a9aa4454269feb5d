/*
 * Client builder that the GMS Api machinery calls to create a LocationClient. It uses the context,
 * looper, client settings and connection callbacks that the machinery supplies.
 */
package app.location;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

final class FusedLocationFactory extends Api.AbstractClientBuilder {
    FusedLocationFactory() {
    }

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options,
            com.google.android.gms.common.api.internal.ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        // options must be castable to Api.ApiOptions.NoOptions, otherwise this throws ClassCastException.
        Api.ApiOptions.NoOptions fusedOptions = (Api.ApiOptions.NoOptions) options;
        // After the cast, the options value is not used further; only the connection arguments
        // reach LocationClient.
        return new LocationClient(context, looper, clientSettings, connectionCallbacks, connectionFailedListener);
    }
}
