/*
 * Formats the current time or a given epoch-millisecond value as a UTC timestamp with milliseconds
 * and a +0000 offset, using one shared SimpleDateFormat.
 */
package unnamed

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object TimestampFormat {
    private val simpleDateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun now(): String = simpleDateFormatter.format(Date())

    fun formatTime(millis: Long): String = simpleDateFormatter.format(Date(millis))
}
