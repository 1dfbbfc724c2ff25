/*
 * Holds a step's index together with the total step count.
 */
package com.mireto.companion.ui

data class StepProgress(val index: Int, val count: Int)
