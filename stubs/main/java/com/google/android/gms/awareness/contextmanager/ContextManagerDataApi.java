// Awareness replacement (play-services-awareness is not served): the context manager's data API.
package com.google.android.gms.awareness.contextmanager;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

import contextdata.ContextDataRequest;
import contextmanager.ContextManager;
import contextmanager.LegacyDataApi;

/**
 * Runs data deletion on the connected ContextManagerClient. The replacement records no context data, so a delete has
 * nothing to remove and succeeds.
 */
public final class ContextManagerDataApi implements LegacyDataApi {

    @NonNull
    @Override
    public PendingResult<Status> deleteContextData(@NonNull GoogleApiClient client, @NonNull ContextDataRequest request) {
        return client.execute(new BaseImplementation.ApiMethodImpl<Status, ContextManagerClient>(ContextManager.API, client) {
            @Override
            protected void doExecute(ContextManagerClient connected) {
                setResult(Status.RESULT_SUCCESS);
            }

            @Override
            protected Status createFailedResult(Status status) {
                return status;
            }
        });
    }
}
