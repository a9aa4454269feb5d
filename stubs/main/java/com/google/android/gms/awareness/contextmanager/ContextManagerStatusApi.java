// Awareness replacement (play-services-awareness is not served): the context manager's status API.
package com.google.android.gms.awareness.contextmanager;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

import contextmanager.ContextManager;
import contextmanager.LegacyStatusApi;
import contextstatus.ContextStatusResult;

/**
 * Runs the status query on the connected ContextManagerClient: a client that is reached answers success.
 */
public final class ContextManagerStatusApi implements LegacyStatusApi {

    @NonNull
    @Override
    public PendingResult<ContextStatusResult> getContextStatus(@NonNull GoogleApiClient client) {
        return client.enqueue(new BaseImplementation.ApiMethodImpl<ContextStatusResult, ContextManagerClient>(ContextManager.API, client) {
            @Override
            protected void doExecute(ContextManagerClient connected) {
                setResult(new ContextStatusResult(Status.RESULT_SUCCESS));
            }

            @Override
            protected ContextStatusResult createFailedResult(Status status) {
                return new ContextStatusResult(status);
            }
        });
    }
}
