/*
 * Gson type token that keeps List<Pairing>'s element type for generic deserialization.
 */
package com.mireto.companion

import com.mireto.companion.protocol.Pairing
import com.google.gson.reflect.TypeToken

class PairingListToken : TypeToken<List<Pairing>>()
