package com.mireto.companion.update

import java.io.IOException

/** Anything wrong with a patch. */
class PatchException(message: String) : IOException(message)
