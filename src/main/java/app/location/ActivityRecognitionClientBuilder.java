/*
 * Client factory for the activity recognition API: every connection builds its own ServiceImpl,
 * passing through the context, looper, client settings and both connection callbacks.
 */
package app.location;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

/**
 * Builds a new ServiceImpl for each connection of ActivityRecognitionClient.ACTIVITY_RECOGNITION_API.
 */
final class ActivityRecognitionClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options,
            ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        // A new instance per call, so no connection state is shared between clients.
        return new ServiceImpl(context, looper, clientSettings, connectionCallbacks, connectionFailedListener);
    }
}
