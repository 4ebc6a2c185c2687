/*
 * Tracks one session row per phone number through a single shared instance. onCall finds or
 * creates the row, then counts the attempt and stores the new state. onIdle later settles the
 * session: a row still RINGING is kept as missed, and any other row is deleted as answered, with
 * the callback told which. getInstance must run before onCall or onIdle, because dbHelper is
 * lateinit.
 */
package pl.solnolor.callmanager.core.store

import java.sql.SQLException
import pl.solnolor.callmanager.CallManager
import pl.solnolor.callmanager.core.DateTime
import pl.solnolor.callmanager.core.log_d
import pl.solnolor.callmanager.core.log_e

/**
 * CallSessionManager is a manager that handles writing call sessions to the db
 */
class CallSessionManager {

    lateinit var dbHelper : CallSessionDbHelper

    object Singleton {
        val instance : CallSessionManager by lazy { CallSessionManager() }
    }

    companion object {
        fun getInstance(dbHelper: CallSessionDbHelper) : CallSessionManager {
            // Each call replaces the helper on the one shared instance, so the last caller's
            // helper is used.
            Singleton.instance.dbHelper = dbHelper
            return Singleton.instance
        }
    }

    /**
     * Register an incoming call (update row with incremented attempts and set last updated date)
     */
    fun onCall(number: String, state: State) {

        val now = DateTime.stringFromCurrentTimestamp()

        var session = dbHelper.fetchOne(number)

        if (session == null) {
            session = CallSessionEntity()
            session.number = number
            session.createdAt = now
            try {
                // Reassigned so that the update below works on the entity that create returns.
                session = dbHelper.create(session)
            } catch (e: SQLException) {
                log_e(CallManager.TAG, "Exception thrown while creating a record. Message: ${e.message}")
                // If create fails, the call is not counted.
                return
            }
        }

        // A new session starts at 0, so the first ring stores 1, and a third ring for the same
        // number stores 3.
        val attempts = session.attempts + 1

        session.state = state
        session.attempts = attempts
        session.updatedAt = DateTime.stringFromCurrentTimestamp()

        dbHelper.update(session)
    }


    interface Callback {
        fun onCallMissed()
        fun onCallAnswered()
    }

    /**
     * Remove a record from the db or update it's state to IDLE
     */
    fun onIdle(number: String, callback: Callback?) {

        // A number with no row does nothing and fires no callback.
        val session = dbHelper.fetchOne(number) ?: return

        // Only RINGING counts as missed. OFFHOOK, or a row already set to IDLE by an earlier miss,
        // is removed.
        if (session.state == State.RINGING) {
            log_d(CallManager.TAG, "Missed call ($number). Saving in log")
            session.state = State.IDLE
            dbHelper.update(session)
            callback?.onCallMissed()
        } else {
            log_d(CallManager.TAG, "Call answered ($number). Removing record from log")
            dbHelper.remove(session)
            callback?.onCallAnswered()
        }
    }
}
