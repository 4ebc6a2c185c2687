/*
 * Round-trips CallSessionEntity through CallSessionDbHelper. create returns the entity carrying
 * the id that update needs, and update saves state, attempts and updatedAt but keeps createdAt.
 * fetchAll lists the oldest createdAt first, fetchOne finds a session by number and remove deletes
 * one.
 */
package pl.solnolor.callmanager.core.store

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallSessionDbHelperTest {
    private val store = CallSessionDbHelper(RuntimeEnvironment.getApplication())

    private fun session(number: String, createdAt: String) = CallSessionEntity().also {
        it.number = number
        it.createdAt = createdAt
    }

    @Test
    fun storesUpdatesAndRemovesSessions() {
        val later = store.create(session("600100200", "2000"))
        // Sessions are created against createdAt order, so the fetchAll check shows sorting rather
        // than insertion order.
        val earlier = store.create(session("5551234", "1000"))

        earlier.state = State.RINGING
        earlier.attempts = 3
        earlier.updatedAt = "1500"
        store.update(earlier)

        assertEquals(listOf("5551234", "600100200"), store.fetchAll().map { it.number })
        val fetched = store.fetchOne("5551234")!!
        assertEquals(earlier.id, fetched.id)
        assertEquals(State.RINGING, fetched.state)
        assertEquals(3, fetched.attempts)
        assertEquals("1000", fetched.createdAt)
        assertEquals("1500", fetched.updatedAt)

        store.remove(later)
        assertNull(store.fetchOne("600100200"))
        assertEquals(1, store.countAll())
    }
}
