/*
 * Formats counts, byte sizes, speeds and percentages for display, with Persian digits and unit
 * words when fa is true, and folds text into one form for search. Every number formatter first
 * builds ASCII digits and then passes them through localizedDigits, so only that function decides
 * the digit shapes. matchesQuery applies normalizeSearch to the query and to every field, so both
 * sides are compared in the same form. parseVerifiedContentRange accepts a Content-Range header
 * only when it matches the expected resume offset and total exactly.
 */
package online.syvero.apps

import java.util.Locale
import kotlin.math.roundToLong

object SyveroFormat {
    /**
     * Non-empty text is wrapped in U+2066 and U+2069, the Unicode left-to-right isolate pair, so
     * it lays out left to right inside right-to-left text; empty input stays empty so no stray
     * marks are added.
     */
    fun ltr(value: String): String = if (value.isEmpty()) "" else "\u2066$value\u2069"

    fun localizedDigits(value: String, fa: Boolean): String {
        if (!fa) return value
        return buildString(value.length) {
            value.forEach { ch ->
                append(
                    when (ch) {
                        in '0'..'9' -> "۰۱۲۳۴۵۶۷۸۹"[ch - '0']
                        else -> ch
                    },
                )
            }
        }
    }

    fun formatInt(value: Int, fa: Boolean): String = localizedDigits(value.toString(), fa)

    fun formatLong(value: Long, fa: Boolean): String = localizedDigits(value.toString(), fa)

    fun formatPercent(progress: Float, fa: Boolean): String {
        // Out-of-range progress is clamped first, and toInt truncates, so 0.999 shows as 99% and
        // never rounds up to 100%.
        val clamped = progress.coerceIn(0f, 1f)
        return localizedDigits("${(clamped * 100f).toInt()}%", fa)
    }

    fun formatBytes(bytes: Long, fa: Boolean): String {
        // Zero and negative counts both show as a zero size.
        if (bytes <= 0L) return if (fa) "۰ بایت" else "0 B"
        val d = bytes.toDouble()
        return when {
            // Thresholds use binary units: 1,610,612,736 bytes is 1.5 GiB and prints as "1.50 GB".
            // Locale.ROOT keeps '.' as the decimal point, so the Persian path can swap it for the
            // Arabic decimal separator.
            d >= 1024.0 * 1024 * 1024 -> {
                val gb = d / (1024.0 * 1024 * 1024)
                val raw = "%.2f".format(Locale.ROOT, gb)
                if (fa) localizedDigits(raw.replace('.', '٫'), true) + " گیگابایت" else "$raw GB"
            }
            d >= 1024.0 * 1024 -> {
                val mb = d / (1024.0 * 1024.0)
                // Sizes of 10 MB or more are rounded to whole numbers and smaller ones keep one
                // decimal: 15,990,000 bytes is about 15.25 MB and prints as "15", while 5,767,168
                // bytes prints as "5.5".
                val raw = if (mb >= 10.0) mb.roundToLong().toString() else "%.1f".format(Locale.ROOT, mb)
                if (fa) localizedDigits(raw.replace('.', '٫'), true) + " مگابایت" else "$raw MB"
            }
            bytes >= 1024L -> {
                // Integer division truncates, so 2047 bytes shows as 1 KB.
                val kb = bytes / 1024L
                if (fa) localizedDigits(kb.toString(), true) + " کیلوبایت" else "$kb KB"
            }
            else -> if (fa) localizedDigits(bytes.toString(), true) + " بایت" else "$bytes B"
        }
    }

    fun formatSpeed(bytesPerSec: Long, fa: Boolean): String {
        // A zero or negative speed gives an empty string, not "0 B/s".
        if (bytesPerSec <= 0L) return ""
        return if (fa) {
            "${formatBytes(bytesPerSec, true)}/ثانیه"
        } else {
            "${formatBytes(bytesPerSec, false)}/s"
        }
    }

    fun normalizeSearch(value: String): String {
        // Lowercases, folds Arabic letter variants to one Persian form, turns zero-width
        // non-joiners into spaces, strips the combining marks U+064B–U+065F and U+0670, then
        // collapses runs of whitespace.
        return value
            .trim()
            .lowercase()
            .replace('ي', 'ی')
            .replace('ئ', 'ی')
            .replace('ك', 'ک')
            .replace('ة', 'ه')
            .replace('ۀ', 'ه')
            .replace('أ', 'ا')
            .replace('إ', 'ا')
            .replace('آ', 'ا')
            .replace('ؤ', 'و')
            .replace("\u200C", " ")
            .replace(Regex("[\\u064B-\\u065F\\u0670]"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    fun matchesQuery(rawQuery: String, vararg fields: String?): Boolean {
        val query = normalizeSearch(rawQuery)
        // An empty or whitespace-only query matches every item.
        if (query.isEmpty()) return true
        val terms = query.split(' ').filter { it.isNotBlank() }
        val haystack = fields.filterNotNull().joinToString(" ") { normalizeSearch(it) }
        // Every term must occur as a substring somewhere in the joined fields, in any order;
        // because fields are joined with a space, a term can span the end of one field and the
        // start of the next.
        return terms.all { haystack.contains(it) }
    }

    fun parseVerifiedContentRange(
        header: String?,
        expectedStart: Long,
        expectedTotal: Long,
    ): ContentRangeSpec? {
        // The expected range must start at a non-negative offset and must not be empty.
        if (header.isNullOrBlank() || expectedStart < 0L || expectedTotal <= expectedStart) {
            return null
        }
        val match = Regex("^bytes\\s+([0-9]+)-([0-9]+)/([0-9]+)$", RegexOption.IGNORE_CASE)
            .matchEntire(header.trim())
            ?: return null
        // toLongOrNull rejects digit strings too long for a Long.
        val start = match.groupValues[1].toLongOrNull() ?: return null
        val end = match.groupValues[2].toLongOrNull() ?: return null
        val total = match.groupValues[3].toLongOrNull() ?: return null
        // Only a range that runs from expectedStart to the last byte, with the same total, is
        // accepted: expectedStart 500 and expectedTotal 2000 require "bytes 500-1999/2000".
        if (start != expectedStart || total != expectedTotal || end != expectedTotal - 1L) {
            return null
        }
        return ContentRangeSpec(start, end, total)
    }
}
