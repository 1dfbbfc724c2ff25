/*
 * Maps one chat part to a card for the Mac chat: `of` keeps only visible `flow_step` JSON objects
 * that are neither task-hub routes nor agent calls, then offers them to the delivery, widget and
 * weather readers in turn. `isHidden` flags flow steps that `of` drops for their `hide` flag.
 */
package com.mireto.companion.remote

import org.json.JSONObject

sealed interface MacCard {
    data class Delivery(val card: DeliveryCard) : MacCard
    data class Weather(val report: WeatherReport) : MacCard
    data class Widget(val widget: LiveWidget) : MacCard

    companion object {
        /** The card a visible `flow_step` part renders as (delivery, then widget, then
         * weather), or null for anything else, including task-hub and agent-call steps. */
        fun of(part: Any?): MacCard? {
            val p = part as? JSONObject ?: return null
            if (partType(p) != "flow_step") return null
            if (p.optBoolean("hide", false)) return null
            // These exclusions run before any reader, so such a step never becomes a card.
            if (MacTaskHub.route(p) != null) return null
            if (MacTurnMedia.isAgentCall(p)) return null
            
            // The first reader that accepts wins.
            DeliveryCard.card(p)?.let { return Delivery(it) }
            LiveWidget.widget(p)?.let { return Widget(it) }
            WeatherReport.report(p)?.let { return Weather(it) }
            return null
        }

        fun isHidden(part: Any?): Boolean {
            val p = part as? JSONObject ?: return false
            return partType(p) == "flow_step" && p.optBoolean("hide", false)
        }

        /**
         * For example, ("t1", 2, 0) gives "t1#w2-0".
         */
        fun rowId(turnId: String, reply: Int, part: Int): String = "$turnId#w$reply-$part"
    }
}
