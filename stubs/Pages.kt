/*
 * Serves HTML pages from a concurrent map keyed by path: three standard ones, restored by reset,
 * plus any a test puts; other paths answer 404.
 */
package com.mireto.companion.stubs

import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stands in for the open web that the cloud tools read and search: a small local set of HTML
 * pages served at `https://pages.example/{path}`. A test may [put] more.
 */
class Pages : StubServer.Handler {
    class Page(val path: String, val title: String, val text: String) {
        val url get() = "https://$HOST/$path"
        val html get() = "<!doctype html><html><head><title>$title</title></head><body><h1>$title</h1>" +
            text.split("\n\n").joinToString("") { "<p>$it</p>" } + "</body></html>"
    }

    private val pages = ConcurrentHashMap<String, Page>()

    init {
        reset()
    }

    fun put(path: String, title: String, text: String): Page = Page(path, title, text).also { pages[path] = it }

    fun all(): List<Page> = pages.values.sortedBy { it.path }

    fun reset() {
        pages.clear()
        put("tea.html", "Green tea", "Green tea is made from unoxidised leaves of the tea plant.\n\nBrew it at about 80 °C for two to three minutes.")
        put("kettles.html", "Choosing a kettle", "A kettle with a temperature setting lets you brew green tea and coffee well.\n\nGooseneck spouts pour slowly and evenly.")
        put("bread.html", "Sourdough bread", "Sourdough rises with wild yeast and lactic bacteria from a starter.\n\nBake it hot, with steam for the first twenty minutes.")
    }

    override fun handle(request: RecordedRequest): MockResponse {
        val page = pages[request.route.removePrefix("/")] ?: return MockResponse().setResponseCode(404).setBody("Not found")
        return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(page.html)
    }

    companion object {
        const val HOST = "pages.example"
    }
}
