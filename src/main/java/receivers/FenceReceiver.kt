/*
 * Broadcast receiver that extracts the awareness FenceState from its intent and logs the fence key
 * and state change; it changes no app state.
 */
package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.awareness.fence.FenceState
import logging.DeviceLogger

/**
 * Target of the activity fences FenceActivityRecorder registers. A fence firing wakes the
 * service's process; the recorder itself reads the activity by polling, so the state is logged.
 */
class FenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent returns before extraction, so nothing is logged.
        val state = FenceState.extract(intent ?: return)
        DeviceLogger.logInfo(
            context,
            "[FenceReceiver] fence ${state.fenceKey}: ${state.previousState} -> ${state.currentState}"
        )
    }
}
