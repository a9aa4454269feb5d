/*
 * Immutable record of one process: its name, pid, uid and importance, plus the reason code, pid
 * and optional component behind that importance.
 */
package app.scheduling

import android.content.ComponentName

data class RunningProcess(val name: String,
                          val pid: Int,
                          val uid: Int,
                          val importance: Int,
                          val importanceReasonCode: Int,
                          val importanceReasonPid: Int,
                          val importanceReasonComponent: ComponentName?)
