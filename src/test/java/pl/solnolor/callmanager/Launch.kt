/*
 * Runs the whole app on Robolectric the way a device would. It grants every permission the
 * manifest requests and fills a ContactsProvider registered for the contacts authority from
 * -Dcontacts, all before the launcher activity is set up, so the first screen already sees both.
 * Each -Dcalls entry is then delivered as a PHONE_STATE broadcast and processed before the next
 * one. Finally it prints the row texts and the empty-list text, and draws the window into
 * target/screen.png.
 */
package pl.solnolor.callmanager

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.ContactsContract
import android.support.v7.widget.RecyclerView
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.ContactsProvider

/**
 * Starts the app as Android would: the application and the launcher activity from the manifest,
 * the permissions it asks for granted, and each "STATE:NUMBER" of -Dcalls delivered as a phone
 * state broadcast. Contacts come from -Dcontacts as "number=name" pairs, comma separated.
 * Prints what the screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val packageInfo = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*packageInfo.requestedPermissions)
        val contacts = Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        // Entries without "=" are skipped, and an empty property yields no contacts; " 5551234 =
        // Anna " becomes ("5551234", "Anna").
        System.getProperty("contacts", "").split(",").filter { it.contains("=") }
                .forEach { contacts.contacts.add(it.substringBefore("=").trim() to it.substringAfter("=").trim()) }

        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launcher.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launcher).setup().get()

        // Entries are separated by spaces and split at the first ":"; "RINGING:5551234
        // IDLE:5551234" gives two broadcasts, with state RINGING and then IDLE, both for 5551234.
        System.getProperty("calls", "").split(" ").filter { it.contains(":") }.forEach {
            app.sendBroadcast(Intent("android.intent.action.PHONE_STATE")
                    .putExtra(TelephonyManager.EXTRA_STATE, it.substringBefore(":"))
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, it.substringAfter(":")))
            // Receivers run on the main looper, so idling after each broadcast handles them one at
            // a time and in order.
            shadowOf(Looper.getMainLooper()).idle()
        }

        val screen = activity.window.decorView
        val list = activity.findViewById<RecyclerView>(R.id.callItemsList)
        // Only rows currently laid out are children, so items scrolled off screen are not printed.
        for (i in 0 until list.childCount) println("row ${i + 1}: " + texts(list.getChildAt(i)).joinToString(" | "))
        val empty = activity.findViewById<TextView>(R.id.emptyListInfoText)
        if (empty.visibility == View.VISIBLE) println(empty.text)

        // Native graphics mode makes the draw produce real pixels, and the bitmap takes the
        // window's laid-out size; the target directory must already exist for the write to
        // succeed.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Collects the non-empty text of every TextView depth-first, in layout order.
     */
    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }
}
