package app.location;

import app.locationapi.CurrentLocationRequest;

import com.google.android.gms.common.api.internal.q_2;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Forwards the request, the cancellation token and the task source to
 * LocationClient.getCurrentLocation.
 */
public final class CurrentLocationExecutor implements q_2 {

    public final CurrentLocationRequest request;
    public final CancellationToken token;

    public CurrentLocationExecutor(CurrentLocationRequest currentLocationRequest,
                                   CancellationToken cancellationToken) {
        this.request = currentLocationRequest;
        this.token = cancellationToken;
    }

    /**
     * client must be a LocationClient and obj a TaskCompletionSource, otherwise the casts throw
     * ClassCastException.
     */
    @Override
    public final void a(Object client, Object obj) {
        com.google.android.gms.common.api.a_2 api = LocationServices.API;
        ((LocationClient) client).getCurrentLocation(
                this.request,
                this.token,
                (TaskCompletionSource) obj
        );
    }
}
