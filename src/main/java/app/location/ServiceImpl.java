/*
 * A LocationClient that changes only the extra bundle sent with its service request, which names
 * the client. Connecting, callbacks and failure handling are all inherited unchanged from
 * LocationClient.
 */
package app.location;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

/**
 * The activity recognition connection: the location service, asked for as client
 * "activity_recognition".
 */
final class ServiceImpl extends LocationClient {
    /**
     * Passes every argument straight through, so connection callbacks and failures go to
     * LocationClient.
     */
    ServiceImpl(Context context, Looper looper, ClientSettings clientSettings,
                ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, clientSettings, connectionCallbacks, connectionFailedListener);
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        // Each call builds a fresh Bundle holding only the client_name entry.
        Bundle extras = new Bundle();
        extras.putString("client_name", "activity_recognition");
        return extras;
    }
}
