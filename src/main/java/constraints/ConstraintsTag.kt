/*
 * Holds one shared log tag for the constraint tracker's debug messages.
 */
package constraints

import androidx.work.Logger

object ConstraintsTag {

    private val TAG = Logger.tagWithPrefix("WorkConstraintsTracker")

    fun getTag() : String {
        return TAG;
    }

}
