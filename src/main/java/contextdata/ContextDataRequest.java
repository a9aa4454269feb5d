package contextdata;

/**
 * A request to delete the calling app's context data; ContextDataClient.deleteData hands it on.
 */
public class ContextDataRequest {
}
