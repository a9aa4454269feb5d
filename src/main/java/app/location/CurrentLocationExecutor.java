/*
 * Wraps a current-location request and its cancellation token as a GMS RemoteCall. When the
 * framework invokes accept with the connected client and a task source, the stored request and
 * token go to LocationClient.getCurrentLocation, which is then responsible for completing that
 * task source.
 */
package app.location;

import android.os.RemoteException;

import com.google.android.gms.location.CurrentLocationRequest;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class CurrentLocationExecutor implements RemoteCall {

    public final CurrentLocationRequest request;
    /**
     * The token is passed through unchanged; this class never checks or cancels it.
     */
    public final CancellationToken token;

    public CurrentLocationExecutor(CurrentLocationRequest currentLocationRequest,
                                   CancellationToken cancellationToken) {
        this.request = currentLocationRequest;
        this.token = cancellationToken;
    }

    /**
     * client must be a LocationClient and taskSource a TaskCompletionSource, otherwise the casts throw
     * ClassCastException.
     */
    @Override
    public final void accept(Object client, Object taskSource) throws RemoteException {
        ((LocationClient) client).getCurrentLocation(
                this.request,
                this.token,
                (TaskCompletionSource) taskSource
        );
    }
}
