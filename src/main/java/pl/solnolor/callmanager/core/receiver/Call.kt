package pl.solnolor.callmanager.core.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telephony.TelephonyManager
import pl.solnolor.callmanager.CallManager
import pl.solnolor.callmanager.core.log_d
import pl.solnolor.callmanager.core.store.CallSessionDbHelper
import pl.solnolor.callmanager.core.store.CallSessionManager
import pl.solnolor.callmanager.core.store.State
import pl.solnolor.callmanager.ui.MainActivity

/**
 * Receives phone state and outgoing call broadcasts and passes each number and state to the call
 * session store.
 */
class Call: BroadcastReceiver() {
    // Broadcast receiver intent filters
    private val ACTION_PHONE_STATE = "android.intent.action.PHONE_STATE"
    private val ACTION_OUTGOING_CALL = "android.intent.action.NEW_OUTGOING_CALL"

    private val EXTRA_ORIGINAL_URI = "android.phone.extra.ORIGINAL_URI"

    companion object {
        // Variable for storing previous phone number
        var FALLBACK_PHONE_NUMBER: String? = null
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        val extras = intent?.extras

        // Validate that:
        // - context is not null, it's required for further operations
        // - action is supported
        // - extras are present
        if (context == null || (action != ACTION_PHONE_STATE && action != ACTION_OUTGOING_CALL) || extras == null) {
            return
        }

        // Get the phone number from the extras (using the helper method in order to
        // allow for possibly fallback behaviour)
        val phoneNumber = this.getPhoneNumber(extras)
        // If no number is found even through the fallback, the event is dropped.
        if (null == phoneNumber) {
            return
        }

        // Store the phone number as fallback for later events
        FALLBACK_PHONE_NUMBER = phoneNumber

        // Get the call state from the received data
        val callStateName = extras.getString(TelephonyManager.EXTRA_STATE)
        // Outgoing call broadcasts normally carry no EXTRA_STATE, so they only record the number
        // for later PHONE_STATE events.
        if (null == callStateName) {
            return
        }

        log_d(CallManager.TAG, "Received the call event. Number: $phoneNumber, state: $callStateName")
        this.updateSession(context, phoneNumber, callStateName)
    }

    private fun getPhoneNumber(extras: Bundle): String? {
        // Firstly try to get phone number, then it will fallback to different combinations of keys
        var phoneNumber = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (null == phoneNumber) {
            phoneNumber = extras.getString(Intent.EXTRA_PHONE_NUMBER);
        }
        if (null == phoneNumber) {
            phoneNumber = this.getPhoneNumberFromUri(extras.getString(EXTRA_ORIGINAL_URI));
        }

        // Fallback phone  number (not provided by the broadcast as expected in some cases)
        if (null == phoneNumber) {
            // The static fallback lasts only while this process lives. It is cleared only after an
            // answered call, so the number from a missed call can carry over to the next event.
            phoneNumber = FALLBACK_PHONE_NUMBER;
            log_d(CallManager.TAG, "Fallback number added: $phoneNumber");
        }

        return phoneNumber;
    }

    /**
     * Returns a phone number split from a Uri
     */
    private fun getPhoneNumberFromUri(uri: String?): String? {
        if (null == uri) {
            return null;
        }

        // Removes every "tel:" occurrence, e.g. "tel:123" becomes "123"; other schemes pass
        // through unchanged.
        return uri.replace("tel:", "");
    }

    /**
     * Updates a call session based on the provided phone number and call state name
     */
    private fun updateSession(context: Context, phoneNumber: String, callStateName: String) {
        // Find the state type accordingly to the received name
        val callType = State.valueOf(callStateName)
        // State.valueOf above throws IllegalArgumentException for any name without a matching
        // State constant, and that exception ends onReceive.
        val callDbHelper = CallSessionDbHelper(context)

        log_d(CallManager.TAG, "Calling number: $phoneNumber, state: $callType")

        when (callType) {
            State.IDLE -> CallSessionManager.getInstance(callDbHelper).onIdle(phoneNumber, object: CallSessionManager.Callback {
                override fun onCallMissed() {
                    context.sendBroadcast(Intent(MainActivity.ACTION_CALL_MISSED))
                }

                override fun onCallAnswered() {
                    context.sendBroadcast(Intent(MainActivity.ACTION_CALL_ANSWERED))

                    // Reset stored fallback phone number for the next call session
                    FALLBACK_PHONE_NUMBER = null
                    log_d(CallManager.TAG,"Released fallback phone number for $phoneNumber")
                }
            })
            // Ringing and off-hook only update the session; a missed or answered outcome is
            // reported only on IDLE.
            State.OFFHOOK, State.RINGING -> CallSessionManager.getInstance(callDbHelper).onCall(phoneNumber, callType)
        }
    }
}
