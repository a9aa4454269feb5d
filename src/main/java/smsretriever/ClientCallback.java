package smsretriever;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Remote call that asks the SMS retriever service to start and reports the result to the task.
 */
public final class ClientCallback implements RemoteCall {

    public final SmsRetrieverClient client;

    public ClientCallback(SmsRetrieverClient client) {
        this.client = client;
    }

    @Override
    public final void accept(Object client, Object taskSource) throws RemoteException {
        SmsRetrieverClient smsClient = this.client;
        // These casts expect the connected SmsRetrieverService and the TaskCompletionSource for
        // this call.
        SmsRetrieverService service = (SmsRetrieverService) client;
        TaskCompletionSource source = (TaskCompletionSource) taskSource;
        ((SmsRetrieverApi) service.getService())
                .startSmsRetriever(new TaskStatusCallback(smsClient, source));
    }
}
