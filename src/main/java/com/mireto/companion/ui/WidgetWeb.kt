package com.mireto.companion.ui

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView

// remembers when a finger last went down on the view, so actions can be tied to a recent touch
internal class WidgetWeb(context: Context) : WebView(context) {
  var lastTouch: Long? = null

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    // A second finger counts as a fresh touch. The event is always passed on, so normal handling
    // is unchanged.
    if (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
      lastTouch = SystemClock.uptimeMillis()
    }
    return super.dispatchTouchEvent(event)
  }
}
