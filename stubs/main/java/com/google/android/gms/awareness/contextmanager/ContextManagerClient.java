// Awareness replacement (play-services-awareness is not served): the context-manager client, serving calls in process.
package com.google.android.gms.awareness.contextmanager;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

import contextmanager.ContextManagerOptions;

/**
 * The client that ContextManager.API builds. The replacement's data and status APIs run their calls on it in this
 * process, so it binds no Play services and counts as connected once built.
 */
public final class ContextManagerClient extends GmsClient<IInterface> {

    private static final String SERVICE = "com.google.android.gms.awareness.contextmanager.ContextManagerService";

    public ContextManagerClient(Context context, Looper looper, ClientSettings settings, ContextManagerOptions options,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 0, settings, connectionCallbacks, connectionFailedListener);
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    protected IInterface createServiceInterface(IBinder binder) {
        return null;
    }

    @Override
    protected String getServiceDescriptor() {
        return SERVICE;
    }

    @Override
    protected String getStartServiceAction() {
        return SERVICE + ".START";
    }
}
