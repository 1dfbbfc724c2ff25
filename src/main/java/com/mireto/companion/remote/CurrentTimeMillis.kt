package com.mireto.companion.remote

/** Default clock for [MacHubModel]. */
internal val currentTimeMillis: () -> Long = System::currentTimeMillis
