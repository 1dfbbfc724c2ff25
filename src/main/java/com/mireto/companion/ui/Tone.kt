/*
 * Declares three Tone constants, QUIET, NEEDS and FLASH, in that ordinal order.
 */
package com.mireto.companion.ui

enum class Tone { QUIET, NEEDS, FLASH }
