/*
 * Shares one process-wide LiveData so RecognitionReceiver can post activity updates and the
 * recorder can observe them.
 */
package updates

import activities.ActivityType
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/** An activity reported by the system's activity-transition updates. */
data class ActivityUpdate(val activityType: ActivityType)

/**
 * Hands activity updates from RecognitionReceiver to the recorder observing them, within the
 * service's process.
 */
object ActivityUpdateHub {
    private val liveData = MutableLiveData<ActivityUpdate>()

    fun getLiveData(): LiveData<ActivityUpdate> = liveData

    fun publish(update: ActivityUpdate) {
        // postValue works from any thread; observers get only the latest of the posts made before
        // the main thread runs.
        liveData.postValue(update)
    }
}
