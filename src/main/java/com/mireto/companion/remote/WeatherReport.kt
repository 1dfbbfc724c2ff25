/*
 * Turns a weather tool result embedded in a JSON part into a display model and a plain-text
 * summary. The companion's report checks that the part is a weather flow and pulls out its first
 * non-empty text content. It returns a cached result for that exact text, or parses it with from
 * and caches the outcome. The instance then derives metric pairs, forecast-bar geometry and a
 * multi-line summary, all formatted through degrees and plain. Hourly entries are capped at six,
 * while daily entries are kept in full.
 */
package com.mireto.companion.remote

import com.mireto.companion.voice.live.characters
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import kotlin.math.floor

/**
 * A failed report uses only message; every other field keeps its default, so summary checks failed
 * before reading any of them.
 */
data class WeatherReport(
    val failed: Boolean = false,
    val message: String = "",
    val place: String = "Current Location",
    val temperature: Double? = null,
    val condition: String = "",
    val icon: String = "",
    val high: Double? = null,
    val low: Double? = null,
    val feelsLike: Double? = null,
    val humidity: Double? = null,
    val windSpeed: Double? = null,
    val uvIndex: Double? = null,
    val aqi: Double? = null,
    val hours: List<Hour> = emptyList(),
    val days: List<Day> = emptyList()
) {
    data class Hour(val label: String, val icon: String, val temperature: Double?)
    data class Day(
        val label: String,
        val icon: String,
        val low: Double?,
        val high: Double?,
        val rain: Double?
    )

    /// Display metrics; missing values show as "--", AQI is listed only when present.
    val metrics: List<Pair<String, String>>
        get() = buildList {
            add("FEELS LIKE" to degrees(feelsLike))
            add("HUMIDITY" to (humidity?.let { plain(it) + "%" } ?: "--"))
            /**
             * Wind is rounded half up to whole mph, so 7.5 shows as "8 mph".
             */
            add("WIND" to (windSpeed?.let { "${floor(it + 0.5).toLong()} mph" } ?: "--"))
            /**
             * UV keeps one decimal with half-up rounding: 5.46 gives floor(55.1)/10 = 5.5.
             */
            add("UV" to (uvIndex?.let { plain(floor(it * 10 + 0.5) / 10) } ?: "--"))
            aqi?.let { add("AQI" to plain(it)) }
        }

    /// Padded forecast range for the daily-bar position math (null lows/highs skipped).
    val range: Pair<Double, Double>
        get() {
            // Padding by 1 on each side keeps the extreme days off the bar edges. With no lows or
            // highs at all, the range falls back to 0..1.
            val lows = days.mapNotNull { it.low }.minOrNull()?.minus(1) ?: 0.0
            val highs = days.mapNotNull { it.high }.maxOrNull()?.plus(1) ?: 1.0
            return lows to highs
        }

    /// Bar offset and width as fractions of the range:
    /// lo = max(0, (low-min)/span), size = min(1-lo, max(0.04, (high-low)/span)).
    fun bar(day: Day): Pair<Double, Double> {
        val (min, maxV) = range
        // The span has a floor of 1, which avoids dividing by zero when every day has the same
        // temperature. Example: range 49..73 and a day from 55 to 70 give lo = 6/24 = 0.25 and
        // size = 15/24 = 0.625, under the cap 1 - 0.25.
        val span = maxOf(1.0, maxV - min)
        // A missing low hides the bar entirely. A missing high keeps the offset but gives zero
        // width.
        val low = day.low ?: return 0.0 to 0.0
        val lo = maxOf(0.0, (low - min) / span)
        val high = day.high ?: return lo to 0.0
        // The 0.04 minimum keeps a one-degree day visible, and 1 - lo stops the bar from running
        // past the right end.
        val size = minOf(1 - lo, maxOf(0.04, (high - low) / span))
        return lo to size
    }

    /// Text summary: place line with temperature and condition, H/L, metrics, hourly
    /// temperatures and the daily outlook.
    val summary: String
        get() = if (failed) {
            "Weather unavailable. $message"
        } else {
            buildList {
                add(
                    "$place: ${degrees(temperature)}, ${condition.ifEmpty { "--" }}"
                )
                add("H:${degrees(high)} L:${degrees(low)}")
                // UV and AQI are not in spoken, so they keep their uppercase keys in the text.
                add(metrics.joinToString(", ") { "${spoken[it.first] ?: it.first} ${it.second}" })
                if (hours.isNotEmpty()) {
                    add(hours.joinToString(", ") { "${it.label} ${degrees(it.temperature)}" })
                }
                // A single day is left out of the outlook, and a rain chance appears only at 20%
                // or above.
                if (days.size > 1) {
                    addAll(
                        days.map {
                            val rain = it.rain ?: 0.0
                            val rainPart = if (rain >= 20.0) ", rain ${plain(rain)}%" else ""
                            "${it.label}: ${degrees(it.low)} to ${degrees(it.high)}$rainPart"
                        }
                    )
                }
            }.joinToString("\n")
        }

    companion object {
        private val spoken: Map<String, String> = mapOf(
            "FEELS LIKE" to "Feels like",
            "HUMIDITY" to "Humidity",
            "WIND" to "Wind"
        )

        // 30-entry LRU cache (access order). Key: the result's text content; value: parsed
        // report or null (failure / malformed, cached too).
        private val cache = object : LinkedHashMap<String, WeatherReport?>(30, 0.75f, true) {
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<String, WeatherReport?>
            ): Boolean = size > 30
        }

        fun isWeather(part: JSONObject): Boolean {
            val name = jsonString(part.opt("flowName")) ?: ""
            // Either of the two exact flow names is accepted without looking at the parameters.
            if (name == "weather--current_weather" || name == "weather|current_weather") {
                return true
            }
            val params = jsonString(part.opt("flowParams")) ?: return false
            // The substring test is a cheap pre-filter. The exact match on the path value that
            // JSONScan.string returns decides the result.
            return params.contains("current_weather") &&
                JSONScan.string("path", params) == "weather/current_weather"
        }

        fun report(part: JSONObject): WeatherReport? {
            if (!isWeather(part)) return null
            // Only the first flowResults entry is read, and within it the first content item whose
            // type is "text".
            val contents = part.opt("flowResults") as? JSONArray ?: return null
            val content = (contents.opt(0) as? JSONObject)?.opt("content") as? JSONArray
                ?: return null
            val text = content.values()
                .firstOrNull { jsonString((it as? JSONObject)?.opt("type")) == "text" }
                ?.let { jsonString((it as JSONObject).opt("text")) }
                ?.takeIf { it.isNotEmpty() }
                ?: return null
            // containsKey is needed because null values are cached as well. Without it, a cached
            // malformed text would look absent and be parsed again. The parse between the two
            // locked blocks runs without holding the lock.
            synchronized(cache) { if (cache.containsKey(text)) return cache[text] }
            // Text that is not valid JSON caches and returns null. Valid JSON always yields a
            // report, which may be a failed one.
            val parsed = runCatching { JSONObject(text) }.getOrNull()?.let(::from)
            synchronized(cache) { cache[text] = parsed }
            return parsed
        }

        fun from(json: JSONObject): WeatherReport {
            if (jsonString(json.opt("status")) != "ok") {
                return WeatherReport(
                    failed = true,
                    message = jsonText(json.opt("error")) ?: "Weather is unavailable right now."
                )
            }
            val rawPlace = jsonText(json.opt("locationName"))
                ?: jsonText(json.opt("city"))
                ?: "Current Location"
            val area = jsonText(json.opt("administrativeArea"))
            // The administrative area is appended only when present and different, so "Paris" with
            // area "Île-de-France" becomes "Paris, Île-de-France", not "Paris, Paris".
            val place = if (area != null && area != rawPlace) "$rawPlace, $area" else rawPlace
            return WeatherReport(
                place = place,
                temperature = jsonDouble(json.opt("temperature")),
                condition = jsonText(json.opt("condition")) ?: "",
                icon = jsonString(json.opt("conditionIcon")) ?: "",
                high = jsonDouble(json.opt("temperatureHigh")),
                low = jsonDouble(json.opt("temperatureLow")),
                feelsLike = jsonDouble(json.opt("feelsLike")),
                humidity = jsonDouble(json.opt("humidity")),
                windSpeed = jsonDouble(json.opt("windSpeed")),
                uvIndex = jsonDouble(json.opt("uvIndex")),
                aqi = jsonDouble(json.opt("aqi")),
                hours = ((json.opt("hourlyForecast") as? JSONArray)?.values() ?: emptyList()).take(6).mapIndexed {
                    index, item ->
                    Hour(
                        label = hourLabel(
                            jsonString((item as? JSONObject)?.opt("time")) ?: "",
                            index
                        ),
                        icon = jsonString((item as? JSONObject)?.opt("conditionIcon")) ?: "",
                        temperature = jsonDouble((item as? JSONObject)?.opt("temperature"))
                    )
                },
                days = ((json.opt("dailyForecast") as? JSONArray)?.values() ?: emptyList()).mapIndexed {
                    index, item ->
                    Day(
                        label = dayLabel(
                            jsonString((item as? JSONObject)?.opt("date")) ?: "",
                            index
                        ),
                        icon = jsonString((item as? JSONObject)?.opt("conditionIcon")) ?: "",
                        low = jsonDouble((item as? JSONObject)?.opt("temperatureLow")),
                        high = jsonDouble((item as? JSONObject)?.opt("temperatureHigh")),
                        rain = jsonDouble((item as? JSONObject)?.opt("precipitationProbability"))
                    )
                }
            )
        }

        // First hour is "Now", else HH:mm after the ISO "T", else the last 5 characters
        // ("--" when the time is empty).
        fun hourLabel(time: String, index: Int): String {
            if (index == 0) return "Now"
            val tCharacters = characters(time)
            val tIndex = tCharacters.indexOf("T")
            if (tIndex >= 0) {
                // For "T09:05:00" the five characters after T are "09:05". Position 2 must be a
                // colon and the rest must be numbers, otherwise the code falls through.
                val slice = tCharacters.drop(tIndex + 1).take(5)
                if (slice.size == 5 &&
                    slice.withIndex().all { (i, c) -> if (i == 2) c == ":" else c.isNumber() }
                ) {
                    return slice.joinToString("")
                }
            }
            return if (time.isEmpty()) "--" else tCharacters.takeLast(5).joinToString("")
        }

        // Digit, letter-number or other-number character.
        private fun String.isNumber(): Boolean {
            // Only the first code point of the string is classified. Callers pass single elements
            // from characters.
            val type = Character.getType(codePointAt(0))
            return type == Character.DECIMAL_DIGIT_NUMBER.toInt() ||
                type == Character.LETTER_NUMBER.toInt() ||
                type == Character.OTHER_NUMBER.toInt()
        }

        // Short weekday name of a yyyy-MM-dd date, computed in UTC.
        fun dayLabel(date: String, index: Int): String {
            if (index == 0) return "Today"
            val parts = date.split("-")
                .filter { it.isNotEmpty() }
                .mapNotNull { value -> value.takeIf(ASCII_UNSIGNED_INTEGER::matches)?.toIntOrNull() }
            if (parts.size != 3) return if (date.isEmpty()) "--" else date
            val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply {
                clear()
                // Lenient mode lets out-of-range values roll over, so month 13 moves into the next
                // year instead of throwing.
                isLenient = true
                set(parts[0], parts[1] - 1, parts[2])
            }
            val names = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes names
            // directly.
            return names[(calendar[Calendar.DAY_OF_WEEK] - 1) % 7]
        }

        fun degrees(value: Double?): String =
            if (value != null && value.isFinite()) "${floor(value + 0.5).toLong()}\u00b0" else "--"

        private val ASCII_UNSIGNED_INTEGER = Regex("\\+?[0-9]+")

        /**
         * Falls back to "--" when jsonString yields null for the number.
         */
        private fun plain(value: Double): String = jsonString(value) ?: "--"
    }
}
