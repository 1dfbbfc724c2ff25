/*
 * A suspending task that passes one registration token to the model's didRegister.
 */
package com.mireto.companion

class DidRegisterTask(private val model: AppModel, private val token: String) {
    suspend operator fun invoke() { model.didRegister(token) }
}
