package constraints

import controllers.BatteryChargingController
import controllers.BatteryNotLowController
import controllers.ConstraintController
import controllers.NetworkConnectedController
import controllers.NetworkMeteredController
import controllers.NetworkNotRoamingController
import controllers.NetworkUnmeteredController
import controllers.StorageNotLowController
import model.WorkSpec
import tracking.Trackers
import work.Logger

/**
 * Joins the given controllers into one tracker and forwards their changes to the optional
 * callback. Every entry point holds lock, so callbacks never interleave with a spec swap or a
 * reset.
 */
class WorkConstraintsTracker(
    private val callback: ConstraintsCallback?,
    private val constraintControllers: Array<ConstraintController<*>>
) : ConstraintsScheduler, ConstraintController.ConstraintListener {

    private val lock = Any()

    /**
     * Four of the seven controllers share the one network state tracker taken from trackers.
     */
    constructor(trackers: Trackers, callback: ConstraintsCallback?) : this(
        callback,
        arrayOf(
        BatteryChargingController(trackers.getBatteryChargingTracker()),
        BatteryNotLowController(trackers.getBatteryNotLowTracker()),
        StorageNotLowController(trackers.getStorageNotLowTracker()),
        NetworkConnectedController(trackers.getNetworkStateTracker()),
        NetworkUnmeteredController(trackers.getNetworkStateTracker()),
        NetworkNotRoamingController(trackers.getNetworkStateTracker()),
        NetworkMeteredController(trackers.getNetworkStateTracker())
    ))

    override fun replaceWorkSpecs(workSpecs: Iterable<WorkSpec>) {
        synchronized(lock) {
            // Callbacks are detached first so no controller reports against a half-replaced set.
            // They are reattached only after every controller holds the new specs.
            for (controller in constraintControllers) {
                controller.setCallback(null)
            }
            for (controller in constraintControllers) {
                controller.replaceWorkSpecs(workSpecs)
            }
            for (controller in constraintControllers) {
                controller.setCallback(this)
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

    override fun onConstraintsMet(workSpecs: List<WorkSpec>) {
        synchronized(lock) {
            // A spec is passed on only when no controller still constrains it, so one satisfied
            // constraint alone never reaches the callback.
            val eligibleWorkSpecs = workSpecs.filter { isWorkSpecConstrained(it.id) }
            for (workSpec in eligibleWorkSpecs) {
                Logger.get().debug(ConstraintsTag.getTag(), "Constraints met for $workSpec")
            }
            callback?.onAllConstraintsMet(eligibleWorkSpecs)
        }
    }

    override fun onConstraintsNotMet(workSpecs: List<WorkSpec>) {
        synchronized(lock) {
            callback?.onAllConstraintsNotMet(workSpecs)
        }
    }

    // Returns true when no controller constrains the given work spec.
    fun isWorkSpecConstrained(workSpecId: String): Boolean = synchronized(lock) {
        // find stops at the first constraining controller, so only that one is logged.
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
