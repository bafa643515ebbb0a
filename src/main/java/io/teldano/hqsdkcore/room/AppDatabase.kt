/*
 * Declares the Room database holding SWEvent rows and its single DAO; SILO_TABLE is the table name
 * the DAO queries use.
 */
package io.teldano.hqsdkcore.room

import androidx.room.Database
import androidx.room.RoomDatabase
import io.teldano.hqsdkcore.models.SWEvent

@Database(entities = [SWEvent::class], version = 1, exportSchema = true)
internal abstract class AppDatabase : RoomDatabase() {

    abstract fun siloDao(): SiloDao

    companion object {
        const val SILO_TABLE = "SILO_TABLE"
    }


}
