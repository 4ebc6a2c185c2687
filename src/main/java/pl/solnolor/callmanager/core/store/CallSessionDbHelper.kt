/*
 * Wraps an SQLite database of CallSessionEntity rows, taking the schema, table and column names
 * and the cursor and ContentValues conversions from CallSessionEntity. create, update and remove
 * write by the entity's id, while fetchAll, fetchOne and countAll read. Each method gets the
 * database from SQLiteOpenHelper and closes it before returning on its success path, so every call
 * opens it again. create writes the id returned by the insert back onto the passed entity, and
 * update and remove later match rows on that id.
 */
package pl.solnolor.callmanager.core.store

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import java.sql.SQLException
import pl.solnolor.callmanager.CallManager
import pl.solnolor.callmanager.core.log_d
import pl.solnolor.callmanager.core.log_e

/**
 * SQLite database helper for the call session store

 */
class CallSessionDbHelper(context: Context): SQLiteOpenHelper(context, dbName, null, dbVersion) {
    /**
     * dbName and dbVersion are passed to the SQLiteOpenHelper constructor, so they fix the
     * database file name and schema version.
     */
    companion object {
        private var dbName: String = "pl.solnolor.callmanager.calls"
        private var dbVersion: Int = 1
    }

    /**
     * Creates the tables
     */
    override fun onCreate(db: SQLiteDatabase?) {
        // With a null database there is nothing to run the schema on, so creation is skipped.
        val dbInstance = db ?: return
        // SQLiteOpenHelper calls onCreate only when the database file is first created, so the
        // table schema is executed once.
        dbInstance.execSQL(CallSessionEntity.schema)
    }

    /**
     * Performs DB update when the version is defined higher (not implemented yet!)
     */
    override fun onUpgrade(db: SQLiteDatabase?, previousVersion: Int, currentVersion: Int) {
        // FIXME: handle the database upgrade here
        TODO("to be done in next db update")
    }

    /**
     * Creates a record in the database
     */
    @Throws(SQLException::class)
    public fun create(entity: CallSessionEntity) : CallSessionEntity {
        // Each use of writableDatabase calls getWritableDatabase. The helper returns the same
        // cached instance while it is open, so the check, the insert and the close all act on one
        // database.
        if (writableDatabase != null) {
            // insertOrThrow returns the new row id and throws instead of returning -1 when the
            // insert fails.
            val id = writableDatabase.insertOrThrow(CallSessionEntity.tableName, null, entity.toContentValues())
            writableDatabase.close()
            // The id is stored on the caller's entity so that later update and remove calls can
            // find the row by colId.
            entity.id = id
            log_d(CallManager.TAG, "Entity created for number: ${entity.number}. Entity ID: ${entity.id}")
        } else {
            log_d(CallManager.TAG, "Can't get writable database instance for creating")
        }

        // When no database is available, the entity comes back with its id unchanged.
        return entity
    }

    /**
     * Updates a record in the database
     */
    public fun update(entity: CallSessionEntity) {
        if (writableDatabase != null) {
            // Record with the provided ID will be updated
            val result = writableDatabase.update(CallSessionEntity.tableName, entity.toContentValues(),
                    "${CallSessionEntity.colId} = ?", arrayOf(entity.id.toString()))

            // update returns the number of affected rows. Zero means no row had that id, and only
            // the log line is skipped.
            if (result > 0) {
                log_d(CallManager.TAG, "Entity updated!")
            }

            writableDatabase.close()
        } else {
            log_d(CallManager.TAG, "Can't get wirtable database instance for updating")
        }
    }

    /**
     * Removes the record from the database
     */
    @Throws(SQLiteException::class)
    public fun remove(entity: CallSessionEntity) {
        if (writableDatabase != null) {
            // Record with the provided ID will be removed
            val result = writableDatabase.delete(CallSessionEntity.tableName, "${CallSessionEntity.colId} = ?", arrayOf(entity.id.toString()))
            // delete returns the count of removed rows, so zero means no row had the entity's id.
            if (result > 0) {
                log_d(CallManager.TAG, "Entity removed!")
            }

            writableDatabase.close()
        } else {
            log_d(CallManager.TAG, "Can't get writable database instance for removing")
        }
    }

    /**
     * Fetches all records from database
     */
    public fun fetchAll(): List<CallSessionEntity> {
        val fetchedRecords = mutableListOf<CallSessionEntity>()

        if (readableDatabase != null) {
            try {
                // No selection is given, so every row is read. Ordering by created-at ascending
                // puts the oldest sessions first in the list.
                val cursor = readableDatabase.query(CallSessionEntity.tableName, CallSessionEntity.columnNames,
                        null, null, null, null, "${CallSessionEntity.colCreatedAt} ASC", null)

                while (cursor.moveToNext()) {
                    // fromCursor builds an entity from the cursor's current row.
                    val entity = CallSessionEntity.fromCursor(cursor)
                    fetchedRecords.add(entity)
                }

                cursor.close()
                readableDatabase.close()
            } catch (e: IllegalArgumentException) {
                log_e(CallManager.TAG, "Unable to fetch the records!")
            }
        } else {
            log_d(CallManager.TAG, "Can't get readable database instance for fetching all records")
        }

        // The list is empty when there is no database, no rows, or the query failed.
        return fetchedRecords
    }

    /**
     * Fetches a record from database by the provided number
     */
    public fun fetchOne(number: String): CallSessionEntity? {
        // run lets each branch yield the result: the entity, or null for no match, a failed query
        // or no database.
        val fetchedRecord: CallSessionEntity? = run {
            if (readableDatabase != null) {
                try {
                    // The limit "1" returns at most one row even if several sessions share the
                    // number. With no order clause, SQLite decides which row that is.
                    val cursor = readableDatabase.query(CallSessionEntity.tableName, CallSessionEntity.columnNames,
                            "${CallSessionEntity.colNumber} = ?", arrayOf(number), null, null, null, "1")

                    // moveToFirst positions the cursor on the single row before fromCursor reads
                    // it.
                    val res = if (cursor.count > 0 && cursor.moveToFirst()) {
                        CallSessionEntity.fromCursor(cursor)
                    } else {
                        null
                    }

                    cursor.close()
                    readableDatabase.close()

                    res
                } catch (e: IllegalArgumentException) {
                    log_e(CallManager.TAG, "Unable to fetch the record (number: $number")
                    null
                }
            } else {
                log_d(CallManager.TAG, "Can't get readable database instance for fetching a record")
                null
            }
        }

        return fetchedRecord
    }

    /**
     * Returns a count of records in the database
     */
    public fun countAll(): Int {
        if (readableDatabase != null) {
            // Selecting count(*) yields one row with one integer column, so moveToFirst and
            // getInt(0) read the total.
            val cursor: Cursor = readableDatabase.query(CallSessionEntity.tableName, arrayOf("count(*)"), null,
                    null, null, null, null, null)

            cursor.moveToFirst()
            val res = cursor.getInt(0)
            cursor.close()

            readableDatabase.close()

            return res
        }

        // 0 is also returned when no database is available, the same as for an empty table.
        return 0
    }
}
