/*
 * Stand-in for the phone's contacts database (the com.android.contacts provider), a host part that
 * Robolectric lacks. It holds the contacts handed to it and answers a phone lookup
 * (ContactsContract.PhoneLookup.CONTENT_FILTER_URI/<number>) with the _id and display_name of each
 * contact whose number is the looked-up one. Nothing else of the real provider is served.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.PhoneLookup

class ContactsProvider : ContentProvider() {
    /** The phone's contacts as (number, name) pairs */
    val contacts = mutableListOf<Pair<String, String>>()

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(arrayOf(PhoneLookup._ID, PhoneLookup.DISPLAY_NAME))
        contacts.forEachIndexed { index, (number, name) ->
            if (number == uri.lastPathSegment) cursor.addRow(arrayOf(index + 1, name))
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
}
