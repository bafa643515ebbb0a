/*
 * Room DAO over the SWEvent table: inserts that replace rows on key conflict, a row count, bulk
 * deletes, and reads ordered by timestamp with a row limit.
 */
package io.teldano.hqsdkcore.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.teldano.hqsdkcore.models.SWEvent

@Dao
internal interface SiloDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(queueEntry: SWEvent): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(queueEntryList: List<SWEvent>): LongArray

    @Query("SELECT count(*) FROM " + AppDatabase.SILO_TABLE)
    fun count(): Int

    @Query("DELETE FROM " + AppDatabase.SILO_TABLE)
    fun removeAll()

    /**
     * Matches each entity by primary key and returns how many rows were removed.
     */
    @Delete
    fun remove(queueEntryList: List<SWEvent>): Int

    @Query("SELECT * FROM " + AppDatabase.SILO_TABLE + " ORDER BY timestamp LIMIT :limit")
    fun getAll(limit: Int): List<SWEvent>

    /**
     * SQLite reads LIMIT a, b as offset then count, so offset 10, limit 5 returns the 11th to 15th
     * oldest rows.
     */
    @Query("SELECT * FROM " + AppDatabase.SILO_TABLE + " ORDER BY timestamp LIMIT :offset, :limit")
    fun getAll(offset: Int, limit: Int): List<SWEvent>

}
