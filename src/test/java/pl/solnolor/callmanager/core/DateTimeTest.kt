/*
 * Checks that DateTime.formatStringTimestamp parses a string of epoch milliseconds and formats it
 * with the given pattern. It returns null for null input and lets NumberFormatException through
 * for text that is not a number.
 */
package pl.solnolor.callmanager.core

import java.text.SimpleDateFormat
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class DateTimeTest {
    @Test
    fun formatsStringTimestamps() {
        val format = SimpleDateFormat("dd/MM/yyyy, HH:mm")
        // The expected text holds only in UTC; with the default zone the hours would shift.
        format.timeZone = TimeZone.getTimeZone("UTC")

        assertEquals("14/07/2017, 02:40", DateTime.formatStringTimestamp("1500000000000", format))
        assertNull(DateTime.formatStringTimestamp(null, format))
        assertThrows(NumberFormatException::class.java) { DateTime.formatStringTimestamp("yesterday", format) }
    }
}
