package com.mireto.companion.ui

import android.content.Context
import android.view.MotionEvent
import android.webkit.WebView

// The pet's own WebView.
internal class PuppyWebView(context: Context) : WebView(context) {
  var loadPage: () -> Unit = {}     // loads the page; set by the host
  var destroyed = false
  var loaded = 0
  // While set, touches are not handled here and fall through to the views below.
  var passThrough = false

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    // Returning false tells the parent this view took nothing, so the touch goes to views beneath.
    return !passThrough && super.dispatchTouchEvent(event)
  }
}
