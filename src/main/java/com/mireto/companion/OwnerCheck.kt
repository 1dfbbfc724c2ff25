/*
 * Answers false for every email, without inspecting it.
 */
package com.mireto.companion

internal class OwnerCheck : (suspend (String) -> Boolean) { override suspend fun invoke(email: String): Boolean = false }
