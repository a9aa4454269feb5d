package locationapi;

/**
 * Marker for the location service API; it has no members.
 */
public interface LocationServiceApi {
}
