/*
 * Decodes the fused-location callback transactions for subclasses, which implement onResult and
 * onRemoved. A result is read as a flagged ApiResponse, so onResult may be given null.
 */
package app.location;

import android.os.Parcel;

/**
 * Receiving side of the service's fused-location status callback: transaction 1 carries an
 * ApiResponse, 2 the removal of the registration.
 */
abstract class StatusCallbackStub extends LocationBinder {
    StatusCallbackStub() {
        super("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }

    public abstract void onResult(ApiResponse apiResponse);

    public abstract void onRemoved();

    @Override
    protected final boolean dispatchTransaction(int code, Parcel parcel, Parcel reply, int flags) {
        if (code == 1) {
            ApiResponse response = (ApiResponse) ParcelUtil.readTyped(parcel, ApiResponse.CREATOR);
            ParcelUtil.ensureConsumed(parcel);
            onResult(response);
        } else if (code == 2) {
            // Code 2 carries no arguments, so nothing is read or checked before onRemoved.
            onRemoved();
        } else {
            return false;
        }
        return true;
    }
}
