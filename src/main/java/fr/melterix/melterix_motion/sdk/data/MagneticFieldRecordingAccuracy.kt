/*
 * Wraps the accuracy string that magnetic field recordings carry in an inline value class.
 */
package fr.melterix.melterix_motion.sdk.data

import androidx.annotation.Keep

@JvmInline
@Keep
value class MagneticFieldRecordingAccuracy(val v: String)
