package com.mireto.companion.stubs

import java.net.URLEncoder
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stands in for the web sign-in the app opens in the browser, `https://www.app.example/login`
 * and `https://www.vendor.example/login` (`ui/DictationPanel.kt`, `ui/RemoteStopPanel.kt`).
 * No password check can be had here: the page signs in the account of its `email` query (or
 * [EMAIL]) at once and redirects to the app with the token, as `AppModel.completeSignIn` reads
 * it: `302 Location: mireto://login?accessToken={token}&userId={id}`.
 */
class SignInService(private val accounts: Accounts) : StubServer.Handler {
    override fun handle(request: RecordedRequest): MockResponse {
        if (request.route != "/login") return MockResponse().setResponseCode(404)
        val email = request.requestUrl?.queryParameter("email") ?: EMAIL
        val token = accounts.signIn(email)
        val user = accounts.of(token)!!.id
        return MockResponse().setResponseCode(302)
            .setHeader("Location", "mireto://login?accessToken=${encode(token)}&userId=${encode(user)}")
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    companion object {
        const val EMAIL = "user@example.com"
        val hosts = listOf("www.app.example", "www.vendor.example")
    }
}
