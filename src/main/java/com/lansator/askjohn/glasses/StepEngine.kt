package com.lansator.askjohn.glasses

/**
 * Owns the step-list progression + mark timestamps.
 *
 * t0 is set by [start]; mark timestamps are measured in seconds from it.
 */
class StepEngine(val steps: List<StepInfo>) {
    var index = 0
        private set
    var t0Ms = -1L
        private set

    /** Seconds since t0 at wall-clock [nowMs]; null until start. */
    fun secondsAt(nowMs: Long): Double? =
        if (t0Ms < 0) null else maxOf(0.0, (nowMs - t0Ms) / 1000.0)

    fun start(nowMs: Long) {
        // Restarting resets progress to the first step.
        t0Ms = nowMs
        index = 0
    }

    fun current(): StepInfo? = steps.getOrNull(index)
    val isFinished: Boolean get() = index >= steps.size

    /**
     * Mark the current step done at [nowMs] and advance. Returns null if not
     * yet started or no step is left.
     */
    fun markDone(nowMs: Long, previousStartSec: Double): MarkResult? {
        val step = current() ?: return null
        val end = secondsAt(nowMs) ?: return null
        // The finished step is taken first, so current() after this is the next step, or null
        // after the last.
        index += 1
        return MarkResult(step.stepId, previousStartSec, end, current())
    }

    data class MarkResult(
        val stepId: String,
        val startSec: Double,
        val endSec: Double,
        val nextStep: StepInfo?,
    )
}
