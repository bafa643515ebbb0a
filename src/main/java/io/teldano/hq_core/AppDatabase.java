/*
 * Room database base class whose only data access object is returned by siloDao().
 */
package io.teldano.hq_core;

import androidx.room.RoomDatabase;

abstract class AppDatabase extends RoomDatabase {
    abstract SiloDao siloDao();
}
