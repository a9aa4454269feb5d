/*
 * Base for GoogleApiClient operations against LocationServices.API whose result is a Status. A
 * failed call uses the failure Status itself as its result.
 */
package app.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.internal.BaseImplementation;

abstract class StatusApiCall extends BaseImplementation.ApiMethodImpl {

    public StatusApiCall(GoogleApiClient client) {
        super(LocationServices.API, client);
    }

    @Override
    public final void setResult(Object o) {
        // Because of this cast, only Result values may be passed here.
        super.setResult((Result) o);
    }

    @Override
    public final Result createFailedResult(Status status) {
        return status;
    }
}
