package com.lansator.askjohn.glasses

/**
 * One step of a step list: plain data class with no SDK types.
 */
data class StepInfo(
    val stepId: String,
    val name: String,
    val standard: String,
)
