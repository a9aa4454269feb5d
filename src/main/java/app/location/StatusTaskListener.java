package app.location;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Turns the outcome of a Task into a Status for taskSource. Success goes to a(), and every other
 * outcome goes to b().
 */
public final class StatusTaskListener implements OnCompleteListener {

    public final com.google.android.gms.common.api.internal.e_2 taskSource;

    public StatusTaskListener(com.google.android.gms.common.api.internal.e_2 taskSource) {
        this.taskSource = taskSource;
    }

    @Override
    public final void onComplete(Task task) {
        // Cancellation is tested before the exception because a canceled task has no exception.
        if(task.isSuccessful())
            taskSource.a(Status.v);
        else if(task.isCanceled())
            taskSource.b(Status.z);
        else {
            Exception exception = task.getException();
            // A b_2 exception passes on its own status. Any other failure becomes Status.x.
            if(exception instanceof com.google.android.gms.common.api.b_2)
                taskSource.b(((com.google.android.gms.common.api.b_2) exception).getStatus());
            else
                taskSource.b(Status.x);
        }
    }
}
