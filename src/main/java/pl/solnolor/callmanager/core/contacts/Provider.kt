/*
 * Looks up a contact display name for a phone number through the contacts phone-lookup URI. The
 * lookup runs only when READ_CONTACTS is granted. It returns null when the permission is missing
 * or no row matches, and logs whether a match was found.
 */
package pl.solnolor.callmanager.core.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.support.v4.content.ContextCompat
import pl.solnolor.callmanager.CallManager
import pl.solnolor.callmanager.core.log_d

class Provider(private val context: Context) {
    fun getContactName(phoneNumber: String): String? {
        // Without the permission no query is made and the method falls through to return null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // The number is URI-encoded so characters such as + or spaces form a valid path
            // segment of the filter URI.
            val uri: Uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber))
            val contentResolver = context.contentResolver
            var name: String? = null

            val projection = arrayOf(ContactsContract.Contacts._ID, ContactsContract.PhoneLookup.DISPLAY_NAME)
            val cursor = contentResolver.query(uri, projection, null, null, null)
            if (cursor.getCount() > 0) {
                // When several contacts match, each pass overwrites name, so the display name from
                // the last row is returned.
                while (cursor.moveToNext()) {
                    val nameIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)
                    name = cursor.getString(nameIndex)
                    log_d(CallManager.TAG,"Match found for $phoneNumber: $name")
                }
            } else {
                log_d(CallManager.TAG, "No match for \"$phoneNumber\"")
            }

            cursor.close()
            return name
        }

        return null
    }
}
