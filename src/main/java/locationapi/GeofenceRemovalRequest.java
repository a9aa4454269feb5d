/*
 * Stores the given list reference as is, so later changes to the caller's list show through
 * requestIds.
 */
package locationapi;

import java.util.List;

/**
 * The request ids of the geofences to remove; the location service proxy writes them, with the
 * PendingIntent, as the service's removal request.
 */
public final class GeofenceRemovalRequest {
    public final List<String> requestIds;

    public GeofenceRemovalRequest(List<String> requestIds) {
        this.requestIds = requestIds;
    }
}
