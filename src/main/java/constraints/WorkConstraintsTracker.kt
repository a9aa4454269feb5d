/*
 * Connects a set of constraint controllers to one callback and reports only work specs that no
 * controller still constrains. replace hands the work specs to every controller. The controllers
 * then report changes back through onConstraintMet and onConstraintNotMet, which forward results
 * to the callback. Every public method runs under one lock, so replacement, resets, queries and
 * reports never interleave. The secondary constructor builds seven controllers from Trackers:
 * battery charging, battery not low, storage not low and four network checks sharing one network
 * tracker. A null callback still lets specs be filtered and logged, but nothing is delivered.
 */
package constraints

import androidx.work.Logger
import androidx.work.impl.constraints.WorkConstraintsCallback as ConstraintsCallback
import androidx.work.impl.constraints.WorkConstraintsTracker as ConstraintsScheduler
import androidx.work.impl.constraints.controllers.BatteryChargingController
import androidx.work.impl.constraints.controllers.BatteryNotLowController
import androidx.work.impl.constraints.controllers.ConstraintController
import androidx.work.impl.constraints.controllers.NetworkConnectedController
import androidx.work.impl.constraints.controllers.NetworkMeteredController
import androidx.work.impl.constraints.controllers.NetworkNotRoamingController
import androidx.work.impl.constraints.controllers.NetworkUnmeteredController
import androidx.work.impl.constraints.controllers.StorageNotLowController
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.model.WorkSpec

class WorkConstraintsTracker(
    private val callback: ConstraintsCallback?,
    private val constraintControllers: Array<ConstraintController<*>>
) : ConstraintsScheduler, ConstraintController.OnConstraintUpdatedCallback {

    /**
     * Single monitor shared by all methods; JVM monitors are reentrant, so onConstraintMet can
     * call areAllConstraintsMet while already holding it.
     */
    private val lock = Any()

    constructor(trackers: Trackers, callback: ConstraintsCallback?) : this(
        callback,
        arrayOf(
        BatteryChargingController(trackers.batteryChargingTracker),
        BatteryNotLowController(trackers.batteryNotLowTracker),
        StorageNotLowController(trackers.storageNotLowTracker),
        NetworkConnectedController(trackers.networkStateTracker),
        NetworkUnmeteredController(trackers.networkStateTracker),
        NetworkNotRoamingController(trackers.networkStateTracker),
        NetworkMeteredController(trackers.networkStateTracker)
    ))

    /**
     * Callbacks are detached first so no controller reports while others still hold the old specs,
     * and reattached only after every controller has the new ones.
     */
    override fun replace(workSpecs: Iterable<WorkSpec>) {
        synchronized(lock) {
            for (controller in constraintControllers) {
                controller.callback = null
            }
            for (controller in constraintControllers) {
                controller.replace(workSpecs)
            }
            for (controller in constraintControllers) {
                controller.callback = this
            }
        }
    }

    override fun reset() {
        synchronized(lock) {
            for (controller in constraintControllers) {
                controller.reset()
            }
        }
    }

    override fun onConstraintMet(workSpecs: List<WorkSpec>) {
        synchronized(lock) {
            // One controller reporting "met" is not enough: if charging is met but the network is
            // not, the network controller still constrains the spec, so it is dropped here.
            val eligibleWorkSpecs = workSpecs.filter { areAllConstraintsMet(it.id) }
            for (workSpec in eligibleWorkSpecs) {
                Logger.get().debug(ConstraintsTag.getTag(), "Constraints met for $workSpec")
            }
            // The list may be empty when every reported spec is still blocked elsewhere.
            callback?.onAllConstraintsMet(eligibleWorkSpecs)
        }
    }

    override fun onConstraintNotMet(workSpecs: List<WorkSpec>) {
        synchronized(lock) {
            // Forwarded unfiltered, since a single unmet constraint already makes the spec
            // ineligible.
            callback?.onAllConstraintsNotMet(workSpecs)
        }
    }

    // Returns true when no controller constrains the given work spec.
    fun areAllConstraintsMet(workSpecId: String): Boolean = synchronized(lock) {
        // find stops at the first constraining controller in array order, so the log names only
        // that one even when several constrain the spec.
        val matchedController = constraintControllers.find { it.isWorkSpecConstrained(workSpecId) }
        if (matchedController != null) {
            Logger.get().debug(
                ConstraintsTag.getTag(),
                "Work $workSpecId constrained by ${matchedController::class.java.simpleName}"
            )
        }
        matchedController == null
    }
}
