package util

/**
 * A step counter sensor value as a step count; -1 when it is no count (NaN, infinite, negative or
 * past Int.MAX_VALUE).
 */
fun Float.toStepCount(): Int = if (isFinite() && this >= 0f && this <= Int.MAX_VALUE) toInt() else -1
