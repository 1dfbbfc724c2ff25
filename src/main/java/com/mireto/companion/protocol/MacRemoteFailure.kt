package com.mireto.companion.protocol

import java.io.IOException

/// The Mac answered the request but ended it with an error.
class MacRemoteFailure(val code: String, val detail: String?) : IOException("The Mac request ended ($code).")
