package reef.core

import java.security.SecureRandom
import java.util.Random

/**
 * Helpers for visitor submissions: type parsing, name cleanup, session keys,
 * display sizes and per-source rate limiting.
 */
object Submissions {

    /**
     * Counts kept code points, not UTF-16 chars, so an emoji made of a surrogate pair uses one
     * slot.
     */
    const val MAX_NAME_CHARS = 8
    const val MAX_IMAGE_SIDE = 256
    const val MAX_BODY_BYTES = 900_000
    const val MIN_INK_PIXELS = 120

    /** Maps a type name (case-insensitive) to its creature type; null when unknown. */
    fun parseType(s: String?): CreatureType? = when (s?.lowercase()) {
        "fish" -> CreatureType.FISH
        "jelly" -> CreatureType.JELLY
        "octopus" -> CreatureType.OCTOPUS
        "crab" -> CreatureType.CRAB
        "turtle" -> CreatureType.TURTLE
        "shell" -> CreatureType.SHELL
        "urchin" -> CreatureType.URCHIN
        "starfish" -> CreatureType.STARFISH
        "puffer" -> CreatureType.PUFFER
        "seahorse" -> CreatureType.SEAHORSE
        "whale" -> CreatureType.WHALE
        "other" -> CreatureType.OTHER
        else -> null
    }

    /** Sanitize a visitor-typed name (the only free text in the app). */
    fun cleanName(raw: String?): String {
        if (raw == null) return ""
        val sb = StringBuilder()
        var i = 0
        var n = 0
        // Stripped characters use none of the budget. Trimming runs after the cut, so leading
        // spaces do use it: "  abcdefgh" keeps "  abcdef" and returns "abcdef".
        while (i < raw.length && n < MAX_NAME_CHARS) {
            val cp = raw.codePointAt(i)
            i += Character.charCount(cp)
            if (Character.isISOControl(cp) || cp == '<'.code || cp == '>'.code) continue
            sb.appendCodePoint(cp)
            n++
        }
        return sb.toString().trim()
    }

    /** Constant-time-ish key compare (length-bounded). */
    fun keyMatches(expected: String, given: String?): Boolean {
        if (given == null || given.length != expected.length) return false
        var diff = 0
        // OR-ing the XORs checks every position with no early exit; only a length mismatch returns
        // early.
        for (i in expected.indices) diff = diff or (expected[i].code xor given[i].code)
        return diff == 0
    }

    /**
     * 31 symbols with no i, l, o, 0 or 1, so 8 draws give 31^8, about 8.5e11 keys.
     */
    private const val KEY_ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789"

    /** 8-char unambiguous key for one QR session. */
    fun newKey(rng: Random = SecureRandom()): String =
        String(CharArray(8) { KEY_ALPHABET[rng.nextInt(KEY_ALPHABET.length)] })

    /** Per-species display size. */
    fun displaySize(type: CreatureType): Float = when (type) {
        CreatureType.JELLY, CreatureType.TURTLE -> 210f
        CreatureType.OCTOPUS -> 230f
        CreatureType.WHALE -> 340f
        CreatureType.PUFFER, CreatureType.CRAB, CreatureType.OTHER -> 170f
        CreatureType.FISH, CreatureType.SEAHORSE -> 190f
        CreatureType.SHELL, CreatureType.URCHIN -> 120f
        CreatureType.STARFISH -> 130f
    }

    /** Per-source rate limiter: at most one accepted submission per [minIntervalMs]. */
    class RateLimiter(private val minIntervalMs: Long) {
        private val last = HashMap<String, Long>()
        @Synchronized
        fun allow(source: String, nowMs: Long): Boolean {
            val prev = last[source]
            // Only accepted calls store a time, so rejected retries never extend the wait.
            if (prev != null && nowMs - prev < minIntervalMs) return false
            last[source] = nowMs
            // Pruning runs only above 200 sources and drops entries older than 10 intervals (10 s
            // at 1000 ms). If every entry is recent, the map stays above 200.
            if (last.size > 200) { // bound the map
                last.entries.removeAll { nowMs - it.value > minIntervalMs * 10 }
            }
            return true
        }
    }
}
