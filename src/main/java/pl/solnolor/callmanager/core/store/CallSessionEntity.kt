/*
 * Maps one row of the calls table to an object and back. toContentValues builds the values for an
 * insert or update, and fromCursor rebuilds an entity from a query row. The schema string creates
 * the table, and columnNames gives the column order. Queries must select columns in that order,
 * because fromCursor reads them by position.
 */
package pl.solnolor.callmanager.core.store

import android.content.ContentValues
import android.database.Cursor
import pl.solnolor.callmanager.core.DateTime

class CallSessionEntity {

    var id: Long = 0L

    var number: String? = null
    var state: State = State.IDLE
    var attempts: Int = 0

    /**
     * Defaults to the time the object is built.
     */
    var createdAt: String = DateTime.stringFromCurrentTimestamp()

    var updatedAt: String? = null

    fun toContentValues() : ContentValues {
        val values = ContentValues()

        // An id of 0 is left out, so AUTOINCREMENT picks the id when the row is inserted.
        if (id > 0) values.put(colId, id)

        values.put(colNumber, number)
        // Stored by enum name and read back with State.valueOf, so renaming a constant breaks rows
        // already stored.
        values.put(colState, state.toString())
        values.put(colAttempts, attempts)
        values.put(colCreatedAt, createdAt)
        values.put(colUpdatedAt, updatedAt)

        return values
    }

    companion object {

        val tableName = "calls"

        val colId = "id"
        val colNumber = "number"
        val colState = "state"
        val colAttempts = "attempts"
        val colCreatedAt = "createdAt"
        val colUpdatedAt = "updatedAt"

        val schema: String = "CREATE TABLE IF NOT EXISTS " + tableName + "(" +
                colId + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                colNumber + " TEXT NOT NULL," +
                colState + " TEXT NOT NULL," +
                colAttempts + " INTEGER NOT NULL DEFAULT 0, " +
                colCreatedAt + " TEXT NOT NULL," +
                colUpdatedAt + " TEXT DEFAULT NULL)"

        /**
         * Same order as the indexes 0 to 5 read in fromCursor.
         */
        val columnNames : Array<String>
            = listOf(colId, colNumber, colState, colAttempts, colCreatedAt, colUpdatedAt).toTypedArray()


        fun fromCursor(cursor: Cursor?) : CallSessionEntity {

            val entity = CallSessionEntity()

            // A null cursor gives an entity with all defaults: id 0, state IDLE and 0 attempts.
            if (cursor == null) return entity

            var i = 0
            entity.id = cursor.getLong(i++)
            entity.number = cursor.getString(i++)
            entity.state = State.valueOf(cursor.getString(i++))

            entity.attempts = cursor.getInt(i++)

            entity.createdAt = cursor.getString(i++)
            entity.updatedAt = cursor.getString(i++)

            return entity
        }
    }

}
