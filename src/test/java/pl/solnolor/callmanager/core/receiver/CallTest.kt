/*
 * Sends phone broadcasts to the app's Call receiver and checks what it writes to
 * CallSessionDbHelper and which CallManager actions it sends back. RINGING creates a session or
 * adds an attempt to an existing one. IDLE after RINGING keeps the session as missed, while IDLE
 * after OFFHOOK deletes it as answered. Call.FALLBACK_PHONE_NUMBER is static and outlives a single
 * test, so it is cleared before each one.
 */
package pl.solnolor.callmanager.core.receiver

import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.solnolor.callmanager.CallManager
import pl.solnolor.callmanager.core.store.CallSessionDbHelper
import pl.solnolor.callmanager.core.store.State
import pl.solnolor.callmanager.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class CallTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = CallSessionDbHelper(app)

    @Before
    fun forgetLastNumber() {
        // Without this, a number remembered from NEW_OUTGOING_CALL in one test would fill in a
        // number-less broadcast in the next.
        Call.FALLBACK_PHONE_NUMBER = null
    }

    /** Delivers a broadcast to the manifest's receiver, as the phone does */
    private fun send(action: String, vararg extras: Pair<String, String>) {
        val intent = Intent(action)
        extras.forEach { intent.putExtra(it.first, it.second) }
        app.sendBroadcast(intent)
        // Sent broadcasts wait on the main looper; idling runs the receiver before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun phoneState(state: String, number: String) = send("android.intent.action.PHONE_STATE",
            TelephonyManager.EXTRA_STATE to state, TelephonyManager.EXTRA_INCOMING_NUMBER to number)

    /**
     * broadcastIntents also records the test's own PHONE_STATE sends, so only actions with the
     * app's prefix are kept.
     */
    private fun sentActions() = shadowOf(app).broadcastIntents.map { it.action }
            .filter { it.startsWith(CallManager.ACTION_PREFIX) }

    @Test
    fun ringingRecordsTheCall() {
        phoneState("RINGING", "5551234")

        val session = store.fetchOne("5551234")!!
        assertEquals(State.RINGING, session.state)
        assertEquals(1, session.attempts)
        assertEquals(1, store.countAll())
    }

    @Test
    fun numberSourcesInOrder() {
        val state = TelephonyManager.EXTRA_STATE to "OFFHOOK"
        // These three sends show the precedence: EXTRA_INCOMING_NUMBER beats EXTRA_PHONE_NUMBER,
        // which beats the ORIGINAL_URI number after "tel:". The first send therefore stores 111
        // even though 222 is also present.
        send("android.intent.action.PHONE_STATE", state,
                TelephonyManager.EXTRA_INCOMING_NUMBER to "111", Intent.EXTRA_PHONE_NUMBER to "222")
        send("android.intent.action.PHONE_STATE", state,
                Intent.EXTRA_PHONE_NUMBER to "222", "android.phone.extra.ORIGINAL_URI" to "tel:333")
        send("android.intent.action.PHONE_STATE", state, "android.phone.extra.ORIGINAL_URI" to "tel:333")
        assertEquals(setOf("111", "222", "333"), store.fetchAll().map { it.number }.toSet())

        // An outgoing call without a state only remembers its number for the next broadcast
        send("android.intent.action.NEW_OUTGOING_CALL", Intent.EXTRA_PHONE_NUMBER to "444")
        assertEquals(3, store.countAll())
        // This broadcast carries no number, so the receiver uses the 444 remembered from the
        // outgoing call.
        send("android.intent.action.PHONE_STATE", state)
        assertEquals(State.OFFHOOK, store.fetchOne("444")!!.state)

        // A state name outside State makes the receiver throw, and nothing is stored for that
        // number.
        assertThrows(IllegalArgumentException::class.java) { phoneState("DIALING", "555") }
        assertNull(store.fetchOne("555"))
    }

    @Test
    fun ringingUntilIdleIsMissed() {
        phoneState("RINGING", "5551234")
        phoneState("IDLE", "5551234")

        assertEquals(State.IDLE, store.fetchOne("5551234")!!.state)
        // A missed call keeps its session in IDLE and sends exactly one ACTION_CALL_MISSED.
        assertEquals(listOf(MainActivity.ACTION_CALL_MISSED), sentActions())

        phoneState("RINGING", "5551234")
        // Ringing again from the same number bumps the kept session to 2 attempts instead of
        // adding a row.
        assertEquals(2, store.fetchOne("5551234")!!.attempts)
    }

    @Test
    fun offhookUntilIdleIsAnswered() {
        phoneState("RINGING", "5551234")
        phoneState("OFFHOOK", "5551234")
        phoneState("IDLE", "5551234")

        // An answered call removes its session and also clears the remembered number.
        assertEquals(0, store.countAll())
        assertEquals(listOf(MainActivity.ACTION_CALL_ANSWERED), sentActions())
        assertNull(Call.FALLBACK_PHONE_NUMBER)
    }

    @Test
    fun idleForUnknownNumberChangesNothing() {
        phoneState("RINGING", "5551234")
        // IDLE for a number with no session leaves the other session untouched and sends nothing.
        phoneState("IDLE", "600100200")

        assertEquals(State.RINGING, store.fetchOne("5551234")!!.state)
        assertEquals(listOf<String>(), sentActions())
    }
}
