/*
 * Immutable value object implementing Play services' Geofence interface: the constructor takes
 * every field and each getter returns one unchanged, with no conversion.
 */
package app.location;

/**
 * A circular geofence as read by GeofenceCreator.
 */
public final class Geofence implements com.google.android.gms.location.Geofence {
    private final String requestId;
    /**
     * A single int, so combined transitions arrive as the bit mask the caller built.
     */
    private final int transitionTypes;
    private final short type;
    private final double latitude;
    private final double longitude;
    /**
     * No range or sign check: zero or negative radii pass through as given.
     */
    private final float radius;
    /**
     * Returned exactly as passed, so the caller's units and sign are what readers see.
     */
    private final long expirationTime;
    private final int notificationResponsiveness;
    private final int loiteringDelay;

    /**
     * No argument is validated, and a null requestId is kept as null.
     */
    public Geofence(String requestId, int transitionTypes, short type, double latitude, double longitude, float radius,
                    long expirationTime, int notificationResponsiveness, int loiteringDelay) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationTime = expirationTime;
        this.notificationResponsiveness = notificationResponsiveness;
        this.loiteringDelay = loiteringDelay;
    }

    @Override
    public String getRequestId() { return requestId; }

    @Override
    public int getTransitionTypes() { return transitionTypes; }

    @Override
    public long getExpirationTime() { return expirationTime; }

    @Override
    public double getLatitude() { return latitude; }

    @Override
    public double getLongitude() { return longitude; }

    @Override
    public float getRadius() { return radius; }

    @Override
    public int getNotificationResponsiveness() { return notificationResponsiveness; }

    @Override
    public int getLoiteringDelay() { return loiteringDelay; }
}
