package com.mireto.companion.protocol

import java.io.IOException
import org.json.JSONObject

/// The Mac refused the request with `status`; `detail` is an optional explanation.
class MacHttpException(val status: Int, val detail: String?) : IOException("The Mac refused this request ($status).") {
    companion object {
        /**
         * Returns the trimmed, non-empty string under "error", else under "message". Null when raw
         * isn't a JSON object or neither key applies.
         */
        fun detail(raw: String): String? {
            val text = runCatching { JSONObject(raw) }
                .getOrNull()
                ?.let { listOf("error", "message").firstNotNullOfOrNull { key -> (it.opt(key) as? String)?.trim()?.takeIf(String::isNotEmpty) } }
            return text
        }
    }
}
