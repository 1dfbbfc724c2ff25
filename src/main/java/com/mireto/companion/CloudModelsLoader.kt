/*
 * Downloads the cloud model catalogue with the app's shared HTTP client and parses the response
 * body into a list of ModelInfo.
 */
package com.mireto.companion

import com.mireto.companion.data.CloudCatalog
import com.mireto.companion.data.ModelInfo
import com.mireto.companion.data.await

import kotlinx.coroutines.CoroutineScope

import okhttp3.Request

// Downloads and parses the cloud model catalogue.
internal class CloudModelsLoader(private val model: AppModel) : (suspend (CoroutineScope) -> List<ModelInfo>) {
    override suspend fun invoke(scope: CoroutineScope): List<ModelInfo> {
        val call = model.wire.client.newCall(Request.Builder().url("https://files.vendor.example/models/catalog.json").build())
        // use closes the response on every exit, including the failure throw and any parse
        // exception.
        call.await().use { response ->
            if (!response.isSuccessful) error("Check failed.")
            return CloudCatalog.parse(response.body!!.string())
        }
    }
}
