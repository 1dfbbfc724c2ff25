package com.mireto.companion.data

import android.util.Log

/**
 * Product analytics. No analytics service is part of this program, so each event is written to
 * the device log with its properties.
 */
class Analytics {
    fun track(name: String, properties: Map<String, Any?>) {
        Log.i("Analytics", "$name $properties")
    }
}
