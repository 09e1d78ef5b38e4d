package online.syvero.apps

/** Byte range [start]..[endInclusive] out of [total] bytes. */
data class ContentRangeSpec(val start: Long, val endInclusive: Long, val total: Long)
