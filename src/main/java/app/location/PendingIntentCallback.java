/*
 * Declares the three callbacks through which the geofencing service reports back.
 * PendingIntentCallbackStub decodes incoming transactions into these calls.
 */
package app.location;

import android.app.PendingIntent;
import android.os.IInterface;

/**
 * Geofencing results: a status code with the request ids concerned, or with the PendingIntent.
 */
public interface PendingIntentCallback extends IInterface {
    void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);

    void onRemoveGeofencesResult(int statusCode, String[] geofenceRequestIds);

    void onPendingIntentResult(int statusCode, PendingIntent geofencePendingIntent);
}
