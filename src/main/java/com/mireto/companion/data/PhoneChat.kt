/*
 * Holds one chat's metadata; updatedAt defaults to createdAt, so both timestamps start equal.
 */
package com.mireto.companion.data

data class PhoneChat(
    val id: String = newId(),
    val title: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val isPinned: Boolean = false,
    val model: ModelChoice? = null,
    val isInterrupted: Boolean = false,
)
