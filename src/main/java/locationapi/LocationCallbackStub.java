/*
 * Base for receiving the location service's callbacks over Binder. Subclasses implement the three
 * abstract methods, and the final dispatchTransaction decodes each incoming transaction by its
 * code and calls the matching one. Payloads are read from the parcel before the callback runs.
 */
package locationapi;

import android.os.Parcel;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import app.location.LocationBinder;
import app.location.ParcelUtil;

/**
 * Receiving side of the service's location callback: transaction 1 carries a LocationResult,
 * 2 a LocationAvailability, 3 the removal of the registration.
 */
public abstract class LocationCallbackStub extends LocationBinder {
    protected LocationCallbackStub() {
        super("com.google.android.gms.location.ILocationCallback");
    }

    public abstract void onLocationResult(LocationResult locationResult);

    public abstract void onLocationAvailability(LocationAvailability locationAvailability);

    public abstract void onRemoved();

    @Override
    protected final boolean dispatchTransaction(int code, Parcel parcel, Parcel reply, int flags) {
        if (code == 1) {
            LocationResult result = (LocationResult) ParcelUtil.readTyped(parcel, LocationResult.CREATOR);
            ParcelUtil.ensureConsumed(parcel);
            onLocationResult(result);
        } else if (code == 2) {
            LocationAvailability availability = (LocationAvailability) ParcelUtil.readTyped(parcel, LocationAvailability.CREATOR);
            ParcelUtil.ensureConsumed(parcel);
            onLocationAvailability(availability);
        } else if (code == 3) {
            // Transaction 3 reads nothing from the parcel before calling onRemoved.
            onRemoved();
        } else {
            // Any other code returns false, reporting the transaction as not handled here.
            return false;
        }
        return true;
    }
}
