/*
 * Factory that the Play services connection layer calls through the SMS retriever Api; it passes
 * context, looper, settings and both connection listeners straight to SmsRetrieverService.
 */
package smsretriever;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

/**
 * Builds the SmsRetrieverService client when the SMS retriever API first connects.
 */
public final class SmsRetrieverClientBuilder extends Api.AbstractClientBuilder<SmsRetrieverService, Api.ApiOptions.NoOptions> {

    @Override
    public SmsRetrieverService buildClient(Context context, Looper looper, ClientSettings settings,
            Api.ApiOptions.NoOptions options, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        // Each call builds a new client; the options go unused because the API has none.
        return new SmsRetrieverService(context, looper, settings, connectionCallbacks, connectionFailedListener);
    }
}
