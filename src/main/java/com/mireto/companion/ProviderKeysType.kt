/*
 * A Gson TypeToken subclass that keeps the generic List<ProviderKey> type for deserialization.
 */
package com.mireto.companion

import com.mireto.companion.data.ProviderKey
import com.google.gson.reflect.TypeToken

internal class ProviderKeysType : TypeToken<List<ProviderKey>>()
