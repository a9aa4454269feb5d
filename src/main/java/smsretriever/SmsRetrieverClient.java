package smsretriever;

import android.content.Context;

import com.google.android.gms.common.api.internal.v_2;
import com.google.android.gms.tasks.Task;

/**
 * Client for interactions with the SMS Retriever API.
 */
public final class SmsRetrieverClient extends smsapi.SmsRetrieverBaseClient {

    public SmsRetrieverClient(Context context) {
        super(context);
    }

    @Override
    public final Task<Void> startSmsRetriever() {
        // Runs ClientCallback against the connected service. The returned task completes from the
        // status the service sends back.
        return r(v_2.a()
                .b(new ClientCallback(this))
                .d(SmsRetrieverFeatures.retrieveFeature)
                .e(1567)
                .a());
    }
}
