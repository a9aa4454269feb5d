package app.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.d_2;
import com.google.android.gms.common.api.k_2;

/**
 * Base for location calls bound to LocationServices.API whose result type is Status itself.
 */
abstract class StatusApiCall extends d_2 {

    public StatusApiCall(GoogleApiClient client) {
        super(LocationServices.API, client);
    }

    @Override
    public final void a(Object o) {
        super.a((k_2) o);
    }

    @Override
    public final k_2 f(Status status) {
        // Returns the supplied Status unchanged as the result.
        return status;
    }
}
