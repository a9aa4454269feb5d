package app.location;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Turns the outcome of a Task into a Status for resultHolder. Success goes to setResult(), and every
 * other outcome goes to setFailedResult().
 */
public final class StatusTaskListener implements OnCompleteListener {

    public final com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder resultHolder;

    public StatusTaskListener(com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder resultHolder) {
        this.resultHolder = resultHolder;
    }

    @Override
    public final void onComplete(Task task) {
        // Cancellation is tested before the exception because a canceled task has no exception.
        if(task.isSuccessful())
            resultHolder.setResult(Status.RESULT_SUCCESS);
        else if(task.isCanceled())
            resultHolder.setFailedResult(Status.RESULT_CANCELED);
        else {
            Exception exception = task.getException();
            // An ApiException passes on its own status. Any other failure becomes RESULT_INTERNAL_ERROR.
            if(exception instanceof com.google.android.gms.common.api.ApiException)
                resultHolder.setFailedResult(((com.google.android.gms.common.api.ApiException) exception).getStatus());
            else
                resultHolder.setFailedResult(Status.RESULT_INTERNAL_ERROR);
        }
    }
}
