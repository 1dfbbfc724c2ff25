package com.mireto.companion.data

import java.io.IOException

/** Cloud failure tagged with an error [kind]. */
class CloudError(val kind: String, message: String) : IOException(message)
