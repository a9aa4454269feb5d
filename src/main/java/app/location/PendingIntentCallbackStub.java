/*
 * Turns incoming binder transactions into PendingIntentCallback calls, and subclasses supply the
 * three methods. dispatchTransaction reads the arguments in their wire order, checks that the
 * parcel is used up, and only then calls the callback.
 */
package app.location;

import android.app.PendingIntent;
import android.os.Parcel;

/**
 * Receiving side of PendingIntentCallback: transactions 1 and 2 carry a status code and request
 * ids (add, remove), 3 a status code and a PendingIntent.
 */
abstract class PendingIntentCallbackStub extends LocationBinder implements PendingIntentCallback {
    PendingIntentCallbackStub() {
        super("com.google.android.gms.location.internal.IGeofencerCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel parcel, Parcel reply, int flags) {
        // Add and remove share one layout (an int status, then a string array), so they are read
        // together and split only when the callback is chosen.
        if (code == 1 || code == 2) {
            int statusCode = parcel.readInt();
            String[] requestIds = parcel.createStringArray();
            // The check comes before the callback, so a parcel with extra bytes throws
            // BadParcelableException and no callback sees its values.
            ParcelUtil.ensureConsumed(parcel);
            if (code == 1) {
                onAddGeofencesResult(statusCode, requestIds);
            } else {
                onRemoveGeofencesResult(statusCode, requestIds);
            }
        } else if (code == 3) {
            int statusCode = parcel.readInt();
            PendingIntent pendingIntent = (PendingIntent) ParcelUtil.readTyped(parcel, PendingIntent.CREATOR);
            ParcelUtil.ensureConsumed(parcel);
            onPendingIntentResult(statusCode, pendingIntent);
        } else {
            // An unknown code reads nothing and returns false, so the transaction is reported as
            // not handled here.
            return false;
        }
        return true;
    }
}
