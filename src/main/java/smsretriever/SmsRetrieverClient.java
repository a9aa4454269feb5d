/*
 * Starts SMS retrieval as a write call. ClientCallback runs on the connected SmsRetrieverService
 * and passes a TaskStatusCallback, which completes the returned Task when the service reports a
 * Status.
 */
package smsretriever;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;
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
        // The call declares that it needs the sms_retrieve feature before it is sent.
        return doWrite(TaskApiCall.builder()
                .run(new ClientCallback(this))
                .setFeatures(SmsRetrieverFeatures.retrieveFeature)
                .setMethodKey(1567)
                .build());
    }
}
