/*
 * Declares no members of its own and only implements LocationServiceApi.
 */
package app.location;

import locationapi.LocationServiceApi;

public final class NoOpCallbacks implements LocationServiceApi {
}
