/*
 * GmsClient for the SMS retriever service. It supplies the action and descriptor used to bind, the
 * features and minimum version it needs, and it turns the bound IBinder into an SmsRetrieverApi
 * for ClientCallback to call. The descriptor string must match the one SmsRetrieverProxy writes
 * into each request.
 */
package smsretriever;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class SmsRetrieverService extends GmsClient {

    public SmsRetrieverService(Context context, Looper looper, ClientSettings settings,
            ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 126, settings, connectionCallbacks, connectionFailedListener);
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.auth.api.phone.service.SmsRetrieverApiService.START";
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.auth.api.phone.internal.ISmsRetrieverApiService";
    }

    @Override
    public final com.google.android.gms.common.Feature[] getApiFeatures() {
        return SmsRetrieverFeatures.features;
    }

    @Override
    public final int getMinApkVersion() {
        return 12451000;
    }

    @Override
    public final boolean usesClientTelemetry() {
        return true;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        SmsRetrieverApi api;
        // A null binder yields a null interface rather than an exception.
        if (binder == null) {
            api = null;
        } else {
            // When the service runs in the same process, the local object is returned and used
            // directly. Otherwise calls go through a new SmsRetrieverApi that wraps the binder.
            IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.auth.api.phone.internal.ISmsRetrieverApiService");
            if (iInterface instanceof SmsRetrieverApi) {
                api = (SmsRetrieverApi) iInterface;
            } else {
                api = new SmsRetrieverApi(binder);
            }
        }
        return api;
    }
}
