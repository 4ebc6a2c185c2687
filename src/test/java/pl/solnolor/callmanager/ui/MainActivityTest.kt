/*
 * Runs MainActivity against a real CallSessionDbHelper and a registered contacts provider,
 * starting it with chosen permissions. It checks the list contents, the empty-list text, when the
 * list refreshes, tap handling and the permission dialog. start grants permissions before setup
 * and then idles the looper, so work the activity posts is done before any assertion. The row
 * helpers read the laid-out children and their four texts in display order: number, name,
 * description, time.
 */
package pl.solnolor.callmanager.ui

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import java.time.Duration
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import pl.solnolor.callmanager.R
import pl.solnolor.callmanager.core.store.CallSessionDbHelper
import pl.solnolor.callmanager.core.store.CallSessionEntity
import stubs.ContactsProvider

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = CallSessionDbHelper(app)
    /**
     * The provider is registered before any activity starts, so name lookups made while rows bind
     * already reach it.
     */
    private val contacts = Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY).contacts
    /**
     * The default zone is saved and restored after each test because listsStoredCallsOldestFirst
     * changes it for the whole process.
     */
    private val timeZone = TimeZone.getDefault()
    private val allPermissions = arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CONTACTS)

    @After
    fun restoreTimeZone() = TimeZone.setDefault(timeZone)

    private fun store(number: String, createdAt: String, attempts: Int = 1) = store.create(CallSessionEntity().also {
        it.number = number
        it.createdAt = createdAt
        it.attempts = attempts
        // Every row gets the same updatedAt, so each shows the same "Last call" text; that text
        // comes from updatedAt, while createdAt only sets the order.
        it.updatedAt = "1500000000000"
    })

    private fun start(vararg granted: String): ActivityController<MainActivity> {
        shadowOf(app).grantPermissions(*granted)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    private fun MainActivity.rows() = findViewById<RecyclerView>(R.id.callItemsList).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.texts() = listOf(R.id.callItemNumber, R.id.callItemContactName, R.id.callItemDescription,
            R.id.callItemCreatedAt).map { findViewById<TextView>(it).text.toString() }

    private fun MainActivity.emptyText() = findViewById<View>(R.id.emptyListInfoText).visibility

    private fun touch(view: View, action: Int) {
        val list = view.parent as View
        val time = SystemClock.uptimeMillis()
        // The event goes to the list rather than the row, because ListTouchListener watches at the
        // RecyclerView level; the point 10 pixels inside the row's corner makes findChildViewUnder
        // return this row.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, view.left + 10f, view.top + 10f, 0))
    }

    @Test
    fun startsWithTheEmptyListText() {
        val activity = start(*allPermissions).get()

        assertEquals(View.VISIBLE, activity.emptyText())
        assertEquals(listOf<View>(), activity.rows())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun listsStoredCallsOldestFirst() {
        // The expected "Last call" text is given in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        contacts.add("5551234" to "Anna Nowak")
        store("600100200", "2000")
        store("5551234", "1000", attempts = 2)

        val activity = start(*allPermissions).get()

        assertEquals(View.GONE, activity.emptyText())
        // 5551234 (createdAt 1000) comes before 600100200 (2000); only the first number has a
        // contact, so the second row's name is empty.
        assertEquals(listOf(listOf("5551234", "Anna Nowak", "Attempts: 2", "Last call: 14/07/2017, 02:40"),
                listOf("600100200", "", "Attempts: 1", "Last call: 14/07/2017, 02:40")),
                activity.rows().map { it.texts() })
    }

    @Test
    fun refreshesOnCallBroadcastsAndResume() {
        val controller = start(*allPermissions)
        val activity = controller.get()

        val session = store("5551234", "1000")
        // The running activity reloads on ACTION_CALL_MISSED, and on ACTION_CALL_ANSWERED below,
        // without a restart.
        app.sendBroadcast(Intent(MainActivity.ACTION_CALL_MISSED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, activity.rows().size)

        store.remove(session)
        app.sendBroadcast(Intent(MainActivity.ACTION_CALL_ANSWERED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.emptyText())

        // A session stored while the activity is paused shows up after resume, so resuming also
        // reloads the list.
        controller.pause()
        store("600100200", "2000")
        controller.resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.emptyText())
    }

    @Test
    fun tapCallsBackOnlyWithCallPhone() {
        store("5551234", "1000")
        val activity = start(*allPermissions).get()
        val row = activity.rows()[0]

        touch(row, MotionEvent.ACTION_DOWN)
        // A down followed straight away by an up is a single tap, which starts ACTION_CALL with
        // the row's number as a tel: URI.
        touch(row, MotionEvent.ACTION_UP)
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals(Uri.parse("tel:5551234"), call.data)

        touch(row, MotionEvent.ACTION_DOWN)
        // Holding for a second passes the long-press timeout, so the long-tap path runs, and the
        // activity only logs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        touch(row, MotionEvent.ACTION_UP)
        assertTrue(ShadowLog.getLogs().any { it.msg == "Item long tapped" })

        // Once CALL_PHONE is denied, the same tap starts nothing.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        touch(row, MotionEvent.ACTION_DOWN)
        touch(row, MotionEvent.ACTION_UP)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun asksForMissingPermissionsOnResume() {
        // With only READ_CONTACTS granted, resuming shows a dialog; its positive button requests
        // exactly the two missing permissions, in this order.
        val activity = start(Manifest.permission.READ_CONTACTS).get()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE),
                request.requestedPermissions.toList())
    }
}
