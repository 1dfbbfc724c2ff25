/*
 * Chooses an animation state for a step from its JSON description. forStep can only return
 * Searching, Weaving, Shaping or Connecting. It matches first on search routes or names, then on
 * the workflow route, then on delivery render routes or names, then on image or video creation.
 * Any other step gives Connecting.
 */
package com.mireto.companion.remote

import org.json.JSONObject

enum class OrbState {
    Working, Searching, Solving, Connecting, Weaving, Breathing, Shaping;

    companion object {

        private val searchPaths = setOf(
            "web_search/web_search",
            "internet_browsing/web_search",
            "knowledge_base/search",
            "knowledge_base/memory/search",
            "memory/search",
            "search/get_context_info",
        )


        private val searchNames = setOf("web_search", "search_memory", "GetContextInfo")


        private val shapingPaths = setOf(
            "delivery/render_live",
            "delivery/render_native",
        )

        private val shapingNames = setOf(
            "delivery--render_live", "delivery|render_live",
            "delivery--render_native", "delivery|render_native",
        )

        private val shapingExtensions = setOf("image_create", "video_create")


        fun forStep(part: JSONObject): OrbState {
            val name = part.optString("flowName", "")
            // When StepDetail.route gives an empty string, the route is rebuilt from flowName. For
            // example, delivery--render_live becomes delivery/render_live.
            val route = StepDetail.route(part).ifEmpty {

                name.replace("--", "/").replace("|", "/").trim().trimStart('/')
            }
            when {
                route in searchPaths || name in searchNames -> return Searching
                route == "workflow/run" -> return Weaving
                route in shapingPaths || name in shapingNames -> return Shaping
                // Only the first non-empty segment is checked, so image_create/anything maps to
                // Shaping.
                route.split("/").firstOrNull { it.isNotEmpty() }.let { prefix -> prefix != null && prefix in shapingExtensions } -> return Shaping
                else -> return Connecting
            }
        }
    }
}
