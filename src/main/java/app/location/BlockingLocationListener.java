/*
 * Lets a thread wait for a location Task: on completion it stores the result in the shared
 * AtomicReference if the task succeeded, then counts down the latch.
 */
package app.location;

import android.location.Location;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class BlockingLocationListener implements OnCompleteListener {

    public final AtomicReference locationRef;
    public final CountDownLatch latch;

    public BlockingLocationListener(AtomicReference locationRef, CountDownLatch latch) {
        this.locationRef = locationRef;
        this.latch = latch;
    }

    @Override
    public final void onComplete(Task task) {
        if(task.isSuccessful())
            locationRef.set((Location) task.getResult());
        // The latch is released on failure too, so a waiting thread wakes with the reference left
        // unchanged instead of blocking.
        latch.countDown();
    }
}
