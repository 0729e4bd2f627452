/*
 * Shared Room DAO operations for entity type T, inherited by concrete DAOs; the insert variants
 * differ only by conflict strategy.
 */
package valmelio.room

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

interface BaseDao<T> {
    /**
     * Rows whose key already exists are skipped without error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun ignoreInsert(items: List<T>)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun ignoreInsert(vararg items: T)

    /**
     * A conflicting existing row is deleted, then the new one inserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun replaceInsert(items: List<T>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun replaceInsert(item: T)

    /**
     * Any conflict throws, rolling back the statement.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(items: List<T>)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(vararg items: T)

    @Delete
    suspend fun delete(items: List<T>)

    @Delete
    suspend fun delete(vararg items: T)

    @Update
    suspend fun update(vararg items: T)
}
