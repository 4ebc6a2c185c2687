/*
 * Tests Provider.getContactName against a contacts provider holding three contacts, two of which
 * share a number. With READ_CONTACTS granted, the later of the duplicates wins and an unknown
 * number gives null. Without that permission, even a known number gives null.
 */
package pl.solnolor.callmanager.core.contacts

import android.Manifest
import android.provider.ContactsContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ContactsProvider

@RunWith(RobolectricTestRunner::class)
class ProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val provider = Provider(app)

    init {
        // 5551234 is added twice, and the order matters: the lookup is expected to return the name
        // added last.
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY).contacts
                .addAll(listOf("5551234" to "Anna", "600100200" to "Jan", "5551234" to "Anna Nowak"))
    }

    @Test
    fun findsTheLastMatchingContact() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)

        assertEquals("Anna Nowak", provider.getContactName("5551234"))
        assertNull(provider.getContactName("700"))
    }

    @Test
    fun findsNothingWithoutReadContacts() {
        // Robolectric builds a fresh application for each test, so the grant from the other test
        // does not apply here.
        assertNull(provider.getContactName("5551234"))
    }
}
