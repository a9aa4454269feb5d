/*
 * Template for step sources: starting stores the update callback through setCallback, and stopping
 * clears it to null.
 */
package app.steps

abstract class StepListenerBase {

    open fun startListening(onStepsCountUpdate: (Int) -> Unit) {
        setCallback(onStepsCountUpdate)
    }

    open fun stopListening() {
        setCallback(null)
    }

    abstract fun setCallback(callback: ((Int) -> Unit)?)
}
