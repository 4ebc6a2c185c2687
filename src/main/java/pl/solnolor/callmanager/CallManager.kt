/*
 * Application subclass holding a shared log tag and action-prefix constant.
 */
package pl.solnolor.callmanager

import android.app.Application

class CallManager : Application() {
    companion object {
        val TAG = "pl.solnolor.cm"
        val ACTION_PREFIX = "pl.solnolor.callmanager.action"
    }
}
