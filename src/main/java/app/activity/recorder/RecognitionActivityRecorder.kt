package app.activity.recorder

import android.content.Context
import android.content.IntentFilter
import androidx.lifecycle.Observer
import app.scheduling.PendingIntents
import receivers.RecognitionReceiver
import updates.ActivityUpdate
import updates.ActivityUpdateHub
import java.util.concurrent.TimeUnit

/**
 * Activities arrive through ActivityUpdateHub live data fed by transition updates, not by polling.
 */
class RecognitionActivityRecorder(
        private val context: Context,
        onAbortActivityRecording: () -> Unit) :
        BaseActivityRecorder(
                context = context,
                onAbortActivityRecording = onAbortActivityRecording
        ) {

    override val logTag = "RecognitionApiActivityRecorder"

    // detected activity type codes
    protected val detectedActivityTypes = listOf(
            0,
            1,
            8,
            7,
            3
    )

    @Suppress("PropertyName")
    private val RECORDING_ACTIVITY_RECEIVER_REQUEST_CODE = 1934021272

    private val pendingIntent = PendingIntents.getBroadcastPendingIntent(
            context = context,
            receiverClass = RecognitionReceiver::class.java,
            receiverRequestCode = RECORDING_ACTIVITY_RECEIVER_REQUEST_CODE
    )

    fun getPendingIntent() = pendingIntent

    /**
     * The one Observer instance is kept so exactly that observer can be removed in
     * unregisterReceiver.
     */
    private val activityListener = Observer<ActivityUpdate> {
        onDetectedActivity(it.activityType)
    }

    private val client : a4.c_2 = a4.a_2.a(context)

    private val receiver = RecognitionReceiver()



    /**
     * Builds one transition per tracked code, each of type 0 (enter), so five codes give five
     * transitions.
     */
    private fun buildActivityTransitions(): a4.f_2 {
        val transitions = mutableListOf<a4.d_2>()
        detectedActivityTypes.forEach {detectedActivityType ->
            val transition = a4.d_2.a_2()
                    .c(detectedActivityType)
                    // enter transition
                    .b(0)
                    .a()

            transitions.add(transition)
        }
        return a4.f_2(transitions)
    }

    /**
     * Queries nothing. It posts a failure report a minute later, and a detection does not cancel
     * that report. Each report, while recording, reposts this, so a report arrives every minute.
     * Only the 10-minute window, reset by each detection, decides an abort.
     */
    override fun detectActivity() {

        handler.postDelayed({
            onActivityUnavailable(Exception("no activity detected in the past minute"))
        }, TimeUnit.MINUTES.toMillis(1))
    }

    /**
     * Registers in this order: receiver, observer, then transition updates. A failure at any step
     * is retried from the beginning.
     */
    override fun registerReceiver(retryCount: Int) {
        log("registerActivityReceiver(retryCount: $retryCount)")
        try {
            val intentFilter = IntentFilter()
            j0.a_2.b(context).c(receiver, intentFilter)
            ActivityUpdateHub.getLiveData().i(activityListener)
            val task = client
                    .g(buildActivityTransitions(), getPendingIntent())

                    task.addOnSuccessListener {
                        log("Activity receiver has been registered")
                        detectActivity()
                    }
                    .addOnFailureListener {
                        onReceiverRegistrationFailed(it, retryCount)
                    }
        } catch (e: Exception) {
            onReceiverRegistrationFailed(e, retryCount)
        }
    }

    override fun unregisterReceiver() {
        log("unregisterActivityReceiver()")
        client.c(getPendingIntent())
        ActivityUpdateHub.getLiveData().m(activityListener)
        j0.a_2.b(context).e(receiver)
    }

}
