package com.mireto.companion.protocol

import java.io.IOException

/// The connection to the Mac was lost.
class MacConnectionLost(message: String, cause: Throwable? = null) : IOException(message, cause)
