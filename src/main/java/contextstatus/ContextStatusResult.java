/*
 * Wraps one Play services Status as a Result; the status is fixed at construction and returned
 * unchanged by getStatus.
 */
package contextstatus;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * The context manager's answer to a status query.
 */
public class ContextStatusResult implements Result {

    private final Status status;

    public ContextStatusResult(@NonNull Status status) {
        this.status = status;
    }

    @NonNull
    @Override
    public Status getStatus() {
        return status;
    }
}
