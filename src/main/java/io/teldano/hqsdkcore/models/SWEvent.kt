/*
 * Stores a keyed data string as a Room row with its byte size and its creation time in
 * milliseconds.
 */
package io.teldano.hqsdkcore.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.Expose
import io.teldano.hqsdkcore.room.AppDatabase

/**
 * innerId 0 lets Room assign the key on insert; size counts data's UTF-8 bytes, so "é" adds 2.
 */
@Entity(tableName = AppDatabase.SILO_TABLE)
data class SWEvent(
    val key: String,
    val data: String,
    @Expose(deserialize = false, serialize = false)
    val size: Int = data.toByteArray().size,
    @PrimaryKey(autoGenerate = true)
    val innerId: Long = 0,
    val timestamp: Long = System.currentTimeMillis()
)
