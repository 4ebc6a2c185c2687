package pl.solnolor.callmanager.core

import android.util.Log

/**
 * Logs a debug message under the given tag
 */
fun log_d(tag: String, message: String) {
    Log.d(tag, message)
}

/**
 * Logs an error message under the given tag
 */
fun log_e(tag: String, message: String) {
    Log.e(tag, message)
}
