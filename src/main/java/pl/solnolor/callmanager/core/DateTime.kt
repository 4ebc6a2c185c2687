package pl.solnolor.callmanager.core

import java.text.DateFormat
import java.util.Calendar

/**
 * Basic utility class for handling timestamps
 */
class DateTime {
    companion object {
        /**
         * Returns string representing a timestamp taken from the system
         */
        public fun stringFromCurrentTimestamp(): String {
            // Milliseconds since the epoch as decimal text, e.g. 1500 becomes "1500";
            // formatStringTimestamp parses it back.
            return System.currentTimeMillis().toString()
        }

        /**
         * Helper method for formatting a string timestamp with a provided [DateFormat]
         */
        public fun formatStringTimestamp(v: String?, f: DateFormat): String? {
            v ?: return null

            // Throws NumberFormatException for text that is not a whole number; only null input
            // returns null.
            val timestamp = v.toLong()
            val cl = Calendar.getInstance()

            cl.timeInMillis = timestamp
            return f.format(cl.time)
        }
    }
}
