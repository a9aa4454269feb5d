package contextstatus;

import com.google.android.gms.common.api.Response;

/**
 * Task form of ContextStatusResult; ContextStatusClient.fetchStatus fills it.
 */
public class ContextStatusResponse extends Response<ContextStatusResult> {
}
