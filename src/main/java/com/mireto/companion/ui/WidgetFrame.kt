package com.mireto.companion.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.mireto.companion.remote.LiveWidget
import com.mireto.companion.remote.WidgetHeights
import com.mireto.companion.remote.WidgetMessage
import com.mireto.companion.remote.WidgetPage
import org.json.JSONObject
import java.io.ByteArrayInputStream

// hosts one widget's page. the page is loaded once per row; while the code streams, every change
// is pushed into the loaded page as data.
internal class WidgetFrame(context: Context) {
  val web: WidgetWeb = WidgetWeb(context)
  var onSend: (String) -> Unit = {}
  var onOpen: (String) -> Unit = {}
  var onResized: () -> Unit = {}
  var onGone: () -> Unit = {}
  private var rowId: String = ""
  private var widget: LiveWidget? = null
  private var dark: Boolean = false
  // streaming draws are posted here so they can be cancelled
  private val main: Handler = Handler(Looper.getMainLooper())
  // the scheduled streaming draw, if any
  private var pending: Runnable? = null
  private var gone: Boolean = false
  private var released: Boolean = false
  // drawn is the code last pushed into the page; ran is the finished code the page executed
  private var drawn: String? = null
  private var ran: String? = null
  // pageDark is what the current page is painted with, so switching schemes is a flip rather
  // than a reload.
  private var pageDark: Boolean = false
  private var pageReady: Boolean = false
  private var pageRow: String? = null

  init {
    web.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    web.setBackgroundColor(0)
    web.isVerticalScrollBarEnabled = false
    web.isHorizontalScrollBarEnabled = false
    web.overScrollMode = View.OVER_SCROLL_NEVER
    val settings = web.settings
    settings.javaScriptEnabled = true
    settings.javaScriptCanOpenWindowsAutomatically = false
    settings.allowFileAccess = false
    settings.allowContentAccess = false
    settings.domStorageEnabled = false
    settings.mediaPlaybackRequiresUserGesture = true
    settings.setGeolocationEnabled(false)
    settings.setSupportMultipleWindows(false)
    settings.setSupportZoom(false)
    settings.textZoom = 100
    web.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // about: pages load in place. Every other navigation is refused by returning true below.
        if (request.url.scheme == "about") {
          return false
        }
        // the page never navigates itself; a tapped web link is handed out instead
        val url = request.url.toString()
        // A link needs a user gesture and a web URL, and it spends the touch through mayAct.
        if (request.hasGesture() && LiveWidget.isWebLink(url) && mayAct()) {
          onOpen(url)
        }
        return true
      }

      override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // A main-frame http(s) load gets an empty 204 so the frame stays on the shell.
        // Subresources return null and load as usual.
        if (request.isForMainFrame) {
          val scheme = request.url.scheme
          if (scheme == "http" || scheme == "https") {
            return WebResourceResponse("text/plain", "utf-8", 204, "No Content", emptyMap(), ByteArrayInputStream(ByteArray(0)))
          }
        }
        return null
      }

      override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Returning true keeps the app alive after the renderer dies. gone makes release skip
        // stopLoading on the dead view.
        gone = true
        onGone()
        return true
      }
    }
    web.webChromeClient = object : WebChromeClient() {
      override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        // Page console output is swallowed.
        return true
      }
    }
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      // Without this feature no message ever arrives, so pageReady stays false and nothing is
      // drawn.
      WebViewCompat.addWebMessageListener(web, "AndroidWidget", setOf("*")) { view, message, _, isMainFrame, _ ->
        val data = message.data
        // only main-frame messages under 1 MiB are read
        if (isMainFrame && data != null && data.length < 1048576) {
          val parsed = WidgetMessage.from(runCatching { JSONObject(data) }.getOrNull())
          if (parsed != null) {
            // Handling is posted to the view's queue rather than run inside the listener.
            view.post { received(parsed) }
          }
        }
      }
    }
  }

  fun show(widget: LiveWidget, rowId: String, dark: Boolean) {
    if (!released) {
      this.widget = widget
      this.rowId = rowId
      this.dark = dark
      // A loading widget is hidden, otherwise shown.
      web.setVisibility(if (widget.isLoading) 4 else 0)
      // A new row, or finished code that differs from what already ran, needs a fresh page, since
      // execute runs only once per page. Otherwise the page is reused.
      if (pageRow != rowId || (ran != null && ran != widget.code)) {
        load()
      } else {
        refreshColors()
        flush()
      }
    }
  }

  fun release() {
    // Set first, so posted messages and any draw that still fires are ignored once the view is
    // destroyed.
    released = true
    cancelDraw()
    if (!gone) {
      web.stopLoading()
    }
    web.destroy()
  }

  private fun load() {
    // The page stays transparent until it posts Ready. Drawing state is reset, because nothing
    // from the old page carries over.
    pageRow = rowId
    pageReady = false
    drawn = null
    ran = null
    cancelDraw()
    pageDark = dark
    web.setAlpha(0f)
    web.loadDataWithBaseURL(null, WidgetPage.androidShell(pageDark), "text/html", "utf-8", null)
  }

  private fun flush() {
    val widget = this.widget
    if (widget != null && pageReady && !widget.isLoading) {
      if (widget.streaming) {
        // Streaming draws are throttled to one per 120 ms. While one is pending, later changes are
        // picked up when it fires, because drawLatest reads the newest code.
        if (drawn != widget.code && pending == null) {
          val runnable = Runnable {
            pending = null
            drawLatest()
          }
          main.postDelayed(runnable, 120L)
          pending = runnable
        }
      } else if (ran == null) {
        // A queued streaming draw must not render over the executed code.
        cancelDraw()
        drawn = widget.code
        ran = widget.code
        call("execute", widget.code)
      }
    }
  }

  // draws the newest streamed code unless it is already on the page
  private fun drawLatest() {
    val widget = this.widget
    if (widget != null && !released && pageReady && rowId == pageRow) {
      if (widget.streaming && !widget.isLoading && drawn != widget.code) {
        drawn = widget.code
        call("render", widget.code)
      }
    }
  }

  private fun cancelDraw() {
    val runnable = pending
    if (runnable != null) {
      main.removeCallbacks(runnable)
    }
    pending = null
  }

  private fun call(function: String, html: String) {
    // The code goes in as a quoted JSON string. The guard turns the call into a no-op until the
    // page script defines __miretoWidget.
    web.evaluateJavascript("if (window.__miretoWidget) { __miretoWidget.${function}(${JSONObject.quote(html)}) }", null)
  }

  private fun refreshColors() {
    // Before Ready there is nothing to flip, because load already painted the shell with pageDark.
    if (pageReady && dark != pageDark) {
      pageDark = dark
      web.evaluateJavascript("if (window.__miretoWidget) { __miretoWidget.theme(${JSONObject.quote(WidgetPage.themeCSS(dark))}, ${dark}) }", null)
    }
  }

  private fun received(message: WidgetMessage) {
    val widget = this.widget
    // Messages after release, or from a page for another row, are dropped.
    if (widget != null && !released && rowId == pageRow) {
      when (message) {
        WidgetMessage.Ready -> {
          pageReady = true
          web.setAlpha(1f)
          refreshColors()
          flush()
        }
        is WidgetMessage.Height -> {
          if (pageReady && !widget.isLoading) {
            // onResized fires only when report returns true. Heights before Ready or while loading
            // are ignored.
            if (WidgetHeights.report(message.value, widget, rowId)) {
              onResized()
            }
          }
        }
        is WidgetMessage.SendPrompt -> {
          if (mayAct()) {
            onSend(message.text)
          }
        }
        is WidgetMessage.OpenLink -> {
          if (mayAct()) {
            onOpen(message.url)
          }
        }
      }
    }
  }

  // a prompt or a navigation is only honoured after a recent touch on this view, or while the
  // view has focus and the keyboard is active on it. a granted action uses up the touch.
  private fun mayAct(): Boolean {
    val focused = web.hasFocus()
    val typing = focused && web.context.getSystemService(InputMethodManager::class.java)?.isActive(web) == true
    // The typing path needs no touch. Clearing lastTouch means one touch grants at most one
    // action.
    val ok = LiveWidget.allowsAction(web.lastTouch, SystemClock.uptimeMillis()) || typing
    if (ok) {
      web.lastTouch = null
    }
    return ok
  }
}
