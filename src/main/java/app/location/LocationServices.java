/*
 * Holds the two static handles that callers give the Play services client framework: the Api named
 * "LocationServices.API", built with FusedLocationFactory, and its ClientKey.
 */
package app.location;

import com.google.android.gms.common.api.Api;

/**
 * The fused location API of this package: its GoogleApiClient client is a LocationClient,
 * registered under CLIENT_KEY.
 */
public final class LocationServices {
    public static final Api.ClientKey<LocationClient> CLIENT_KEY = new Api.ClientKey<>();
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API", new FusedLocationFactory(), CLIENT_KEY);

    private LocationServices() {
    }
}
