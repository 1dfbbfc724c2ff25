package com.mireto.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// QuestionFocus — which surfaces currently own the typing focus. Two independent claims:
//
//  - composerTyping: the composer draft has focus; it folds the question stack.
//  - typingIn: the id of the question whose own input is being typed in.
class QuestionFocus {
  var composerTyping by mutableStateOf(false)
  /**
   * Written only through typing(), so the owner-only blur rule can't be bypassed.
   */
  var typingIn by mutableStateOf<String?>(null)       // question id owning the focused input
    private set
  /**
   * Only the composer's claim folds; typing in a question's own input never does.
   */
  val folded: Boolean get() = composerTyping
  // Whether this question's own input is being typed in.
  fun answeringInCard(questionId: String?): Boolean = questionId != null && typingIn == questionId
  // A question input gained/lost focus: take the claim on focus, but honor a blur ONLY when it
  // comes from the current owner, so a late blur from another question can't clear it.
  fun typing(questionId: String, typing: Boolean) {
    // Example: A focuses, B focuses, then A's late blur arrives; typingIn stays B.
    if (typing) typingIn = questionId else if (typingIn == questionId) typingIn = null
  }
  // If the composer has focus, unfocus it so the folded cards unfold.
  fun unfold(unfocusComposer: () -> Unit) {
    if (composerTyping) unfocusComposer()
  }
}
