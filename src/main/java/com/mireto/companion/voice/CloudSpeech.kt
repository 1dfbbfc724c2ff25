package com.mireto.companion.voice

import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.CloudError
import com.mireto.companion.data.SpeechVoices
import com.mireto.companion.data.obj
import com.mireto.companion.data.readBytes
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.text.BreakIterator

/**
 * Mireto Cloud text-to-speech: one request per piece of text, answered with MP3 audio.
 * xAI is sent the language "auto"; Soniox gets a detected one ([sonioxLanguage]).
 */
class CloudSpeech(
    private val http: OkHttpClient,
    private val base: String = "https://api.mireto.com",
    // Language detection; the default is [LanguageGuess].
    private val detect: (String) -> String? = LanguageGuess::detect,
) {
    /** One piece's audio, read up to 32 MiB with a 60 s timeout. */
    suspend fun audio(text: String, choice: SpeechVoices.Choice, credentials: CloudCredentials): ByteArray {
        // xAI always gets "auto"; only Soniox gets a detected language.
        val (path, body) = when (choice.provider) {
            SpeechVoices.Provider.XAI -> "/v1/xai_tts" to obj(
                "text" to text, "voice_id" to choice.voice, "language" to "auto",
                "output_format" to obj("codec" to "mp3", "sample_rate" to 24_000, "bit_rate" to 128_000),
            )
            SpeechVoices.Provider.SONIOX -> "/v1/soniox_tts" to obj(
                "text" to text, "model" to "tts-rt-v1", "language" to sonioxLanguage(text),
                "voice" to choice.voice, "audio_format" to "mp3",
            )
            // System voices throw here before any request is built.
            SpeechVoices.Provider.SYSTEM -> throw CloudError("other", "This voice plays on the Android.")
        }

        val req = request(path, choice.provider, credentials)
            .post(body.toString().toByteArray().toRequestBody("application/json".toMediaType()))
            .build()
        val (status, data) = http.newCall(req).readBytes(maxBytes = 32 * 1024 * 1024, timeoutMs = 60_000)
        // A non-2xx status is turned into an error before the body is used.
        if (status !in 200..299) throw WireErrors.error(status, data)
        // A 2xx reply with an empty body is also an error, so callers never get empty audio.
        if (data.isEmpty()) throw CloudError("other", "Mireto Cloud sent no audio.")
        return data
    }

    /**
     * The xAI voices Mireto Cloud lists; entries without an id are skipped, and a voice
     * without a name gets its capitalized id.
     */
    suspend fun xaiVoices(credentials: CloudCredentials): List<SpeechVoices.Voice> {
        val req = request("/v1/xai_tts/voices", SpeechVoices.Provider.XAI, credentials).get().build()
        val (status, data) = http.newCall(req).readBytes(maxBytes = 1024 * 1024, timeoutMs = 15_000)
        if (status !in 200..299) throw WireErrors.error(status, data)
        // A body that isn't an object, or has no "voices" array, ends up as the empty-list error
        // below.
        val listed = (WireErrors.parse(data) as? JSONObject)?.opt("voices") as? JSONArray
        val voices = mutableListOf<SpeechVoices.Voice>()
        if (listed != null) {
            for (i in 0 until listed.length()) {
                val voice = listed.opt(i) as? JSONObject ?: continue
                val id = voice.opt("voice_id") as? String ?: continue
                if (id.isEmpty()) continue
                voices += SpeechVoices.Voice(
                    id, (voice.opt("name") as? String)?.takeUnless { it.isEmpty() } ?: SpeechVoices.capitalized(id),
                )
            }
        }
        if (voices.isEmpty()) throw CloudError("other", "Mireto Cloud listed no voices.")
        return voices
    }

    /**
     * The plan's credential headers, plus the provider's command key and its URL-encoded
     * command title.
     */
    private fun request(path: String, provider: SpeechVoices.Provider, credentials: CloudCredentials): Request.Builder {
        // URLEncoder writes spaces as "+", so they are swapped for "%20" in the header.
        val key = if (provider == SpeechVoices.Provider.XAI) "xAI TTS ( Mireto Cloud Plan )" else "Soniox TTS ( Mireto Cloud Plan )"
        return Request.Builder()
            .url("${base.trimEnd('/')}$path")
            .header("accessToken", credentials.accessToken)
            .header("client_id", credentials.clientId)
            .header("commandKey", provider.selected)
            .header("commandTitle", URLEncoder.encode(key, "UTF-8").replace("+", "%20"))
    }

    // The detected language without its region, "nb"/"nn" as "no"; English when unknown or unsupported.
    fun sonioxLanguage(text: String): String {
        // "zh-Hant" gives "zh"; a null or empty result falls back to "en".
        val detected = detect(text)?.split("-")?.firstOrNull()?.takeIf { it.isNotEmpty() } ?: return "en"
        val normalized = when (detected) { "nb", "nn" -> "no"; else -> detected }
        return if (normalized in sonioxLanguages) normalized else "en"
    }

    companion object {
        // The language codes sent to Soniox; anything else falls back to English.
        private val sonioxLanguages = setOf(
            "en", "af", "sq", "ar", "az", "eu", "be", "bn", "bs", "bg", "ca", "zh", "hr", "cs",
            "da", "nl", "et", "fi", "fr", "gl", "de", "el", "gu", "he", "hi", "hu", "id", "it",
            "ja", "kn", "kk", "ko", "lv", "lt", "mk", "ms", "ml", "mr", "no", "fa", "pl", "pt",
            "pa", "ro", "ru", "sr", "sk", "sl", "es", "sw", "sv", "tl", "ta", "te", "th", "tr",
            "uk", "ur", "vi", "cy",
        )

        // Character caps: the first piece stays short, later ones may be longer.
        const val FIRST_PIECE = 180
        const val PIECE = 600

        /**
         * Joins sentences into pieces of up to [FIRST_PIECE] characters for the first and
         * [PIECE] after; a single longer sentence stays one piece.
         */
        fun pieces(text: String): List<String> {
            val units = sentences(text)
            val out = mutableListOf<String>()
            var current = StringBuilder()
            for (unit in units) {
                // The first piece's 180 cap holds until something has been flushed to out.
                val target = if (out.isEmpty()) FIRST_PIECE else PIECE
                // Only a non-empty piece is flushed, so one over-long sentence becomes its own
                // piece. With 100- and 90-character sentences, 190 > 180 closes the first piece.
                // The joining space isn't counted, so a piece can run one past the cap.
                if (current.isNotEmpty() && current.length + unit.length > target) {
                    out += current.toString()
                    current = StringBuilder()
                }
                // BreakIterator spans usually end in whitespace, so a space is added only when
                // they don't.
                if (current.isNotEmpty() && !current.last().isWhitespace()) current.append(' ')
                current.append(unit)
            }
            if (current.isNotEmpty()) out += current.toString()
            // Trim drops the whitespace and newlines spans keep at their ends.
            return out.map { it.trim() }.filter { it.isNotEmpty() }
        }

        /**
         * Sentences by [BreakIterator], each split again after a run of newlines that has
         * text after it; blank ones are dropped.
         */
        fun sentences(text: String): List<String> {
            val out = mutableListOf<String>()
            val words = BreakIterator.getSentenceInstance()
            words.setText(text)
            var whole = ArrayList<String>()
            var start = words.first()
            var end = words.next()
            // The spans run from first() to DONE and together cover the whole text.
            while (end != BreakIterator.DONE) {
                whole += text.substring(start, end)
                start = end
                end = words.next()
            }
            for (span in whole) {
                // Breaks that end the span are skipped, so a trailing newline stays with its
                // sentence. "Hi\n\nThere" splits into "Hi\n\n" and "There".
                val breaks = Regex("\\n+\\s*").findAll(span).filter { it.range.last + 1 < span.length }
                var from = 0
                for (br in breaks) {
                    out += span.substring(from, br.range.last + 1)
                    from = br.range.last + 1
                }
                if (from < span.length) out += span.substring(from)
            }
            return out.filter { it.isNotBlank() }
        }
    }
}
