package com.mireto.companion.data

/** Access token and client id for the cloud service. */
data class CloudCredentials(val accessToken: String, val clientId: String)
