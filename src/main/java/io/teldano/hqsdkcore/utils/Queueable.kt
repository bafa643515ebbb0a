/*
 * Turns event payloads into SWEvent rows stored through a Room DAO that is built lazily, keeping
 * them in an in-memory list until that DAO exists. getInstance builds the DAO once, writes out
 * anything buffered so far, and keeps the application context. The logEvent overloads add a utc
 * timestamp when it is missing and pass the map to queueSingle, which, like queueAll, runs its
 * sync version through io and returns a Deferred. When hasSomeSpace is false, the sync versions
 * store a low_space marker through doOnce instead of the payload, but only if a context has been
 * kept.
 */
package io.teldano.hqsdkcore.utils

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Pair
import androidx.annotation.WorkerThread
import androidx.room.Room
import io.teldano.hqsdkcore.models.SWEvent
import io.teldano.hqsdkcore.room.AppDatabase
import io.teldano.hqsdkcore.room.SiloDao
import java.lang.ref.WeakReference
import kotlinx.coroutines.Deferred
import org.jetbrains.annotations.Contract
import org.json.JSONObject

internal object Queueable {
    private const val DB_NAME = "hqm_db.db"

    private const val LOW_SPACE = "low_space"

    /**
     * Events are buffered only while the list is below this size, checked before each add or
     * addAll.
     */
    private const val EVENT_BUFFER_CAPACITY = 3000

    /**
     * Weak so the application context is not held here; it is set in getInstance and read only by
     * the low-space branches, which record nothing while it is null.
     */
    private var contextRef: WeakReference<Context>? = null

    /**
     * Volatile so a DAO assigned inside getInstance's lock is visible to threads that read it
     * without the lock.
     */
    @Volatile
    var dao: SiloDao? = null

    private fun enqueue(dao: SiloDao, queueEntry: SWEvent): Long {
        return dao.put(queueEntry)
    }

    private fun enqueue(dao: SiloDao, swEventList: List<SWEvent>): LongArray {
        return dao.put(swEventList)
    }

    internal fun queueAllSync(title: String, payload: Collection<*>) {

        if (hasSomeSpace) {
            // Each element becomes one SWEvent with the same title; elements whose JSON is empty
            // are dropped.
            val mapped = payload.mapNotNull { e ->
                gson.toJson(e).takeIf { it.isNotEmpty() }?.let {
                    SWEvent(title, it)
                }
            }
            if (mapped.isNotEmpty()) {
                // With no DAO yet, the batch is buffered until flushBuffer writes it on a later
                // getInstance call.
                dao?.let {
                    enqueue(it, mapped)
                } ?: saveToBuffer {
                    eventBuffer.addAll(mapped)
                    true
                }
            }
        } else {
            contextRef?.get()?.let {
                it.doOnce("queue") {
                    // The marker payload is the device API level plus the current time in epoch
                    // milliseconds.
                    val event = gson.toJson(mapOf("api" to Build.VERSION.SDK_INT, "utc" to System.currentTimeMillis()))
                    (dao?.let { dao -> enqueue(dao, SWEvent(LOW_SPACE, event)) } ?: saveToBuffer {
                        eventBuffer.add(SWEvent(LOW_SPACE, event))
                        true
                    })
                }
            }
        }
    }

    internal fun queueSingleSync(title: String, payload: Any?) {

        if (hasSomeSpace) {
            val event = gson.toJson(payload)
            if (event.isNotEmpty()) {
                dao?.let {
                    enqueue(it, SWEvent(title, event))
                } ?: saveToBuffer {
                    eventBuffer.add(SWEvent(title, event))
                    true
                }
            }
        } else {
            contextRef?.get()?.let {
                it.doOnce("queue") {
                    val event = gson.toJson(mapOf("api" to Build.VERSION.SDK_INT, "utc" to System.currentTimeMillis()))

                    // This marker insert is locked on the DAO object, unlike the other inserts in
                    // this object.
                    dao?.let {
                        synchronized(it) {
                            enqueue(it, SWEvent(LOW_SPACE, event))
                        }
                    } ?: saveToBuffer {
                        eventBuffer.add(SWEvent(LOW_SPACE, event))
                        true
                    }
                }
            }
        }
    }



    private val eventBuffer = mutableListOf<SWEvent>()

    /**
     * The lambda runs under the buffer's lock only while below capacity; otherwise an error is
     * logged and the events are not kept. Its Boolean result is ignored.
     */
    private inline fun saveToBuffer(function: () -> Boolean) {
        if (eventBuffer.size < EVENT_BUFFER_CAPACITY) {
            synchronized(eventBuffer) {
                function()
            }
        } else {
            error("Maximum buffer size exceeded", "Queueable")
        }
    }

    @WorkerThread
    internal fun flushBuffer() {
        if (eventBuffer.isEmpty()) return
        debug("flushing eventBuffer; size: ${eventBuffer.size}", "Queueable")
        // Nothing happens until a DAO exists; inserting and clearing under the same lock that
        // saveToBuffer takes means no event can be added between the two steps.
        dao?.run {
            synchronized(eventBuffer) {
                put(eventBuffer)
                eventBuffer.clear()
            }
        }
    }

    /** Gets (or creates) database instance  */

    @Contract("_ -> !null")
    fun getInstance(context: Context): SiloDao? {
        // The outer read skips the lock once built, and the inner recheck keeps two threads from
        // both building a database. On a schema version mismatch, destructive migration drops the
        // stored events.
        val instance = dao ?: synchronized(this) {
            dao ?: Room
                    .databaseBuilder(context.applicationContext, AppDatabase::class.java, DB_NAME)
                    .fallbackToDestructiveMigration()
                    .build()
                    .siloDao()
                    .also { dao = it }
        }
        // Runs on every call, so events buffered before the DAO existed are written as soon as one
        // is available.
        flushBuffer()

        // The first context is kept until it is cleared; later calls do not replace it.
        if (contextRef?.get() == null) {
            contextRef = WeakReference(context.applicationContext)
        }
        return instance
    }

    internal fun logEvent(name : String, bundle: Bundle) {
        logEvent(name, bundle.toHashMap())
    }

    internal fun logEvent(name : String, params: Map<String, Any?>) {
        // Adds utc only when the caller gave none, e.g. {a=1} becomes {utc=now, a=1}.
        if(!params.containsKey("utc")) {
            val paramsWithUTC = mutableMapOf<String, Any?>("utc" to System.currentTimeMillis())
            paramsWithUTC.putAll(params)
            queueSingle(name, paramsWithUTC)
        } else {
            queueSingle(name, params)
        }
    }

    internal fun logEvent(name : String, jsonObject: JSONObject) {
        logEvent(name, jsonObject.toHashMap())
    }

    /**
     * Overload for android.util.Pair, converted by toHashMap; the next one takes Kotlin pairs.
     */
    internal fun logEvent(name : String, vararg params: Pair<String, Any?>) {
        logEvent(name, params.toHashMap())
    }

    internal fun logEvent(name : String, vararg params: kotlin.Pair<String, Any?>) {
        logEvent(name, hashMapOf(*params))
    }

    /**
     * Gets all payload from collection and storing this into database.
     * Storing object is [SWEvent] with key from [title]
     */

    internal fun queueAll(title : String, list: Collection<*>): Deferred<Unit> = io { queueAllSync(title, list) }

    /**
     * Converts the payload via gson and stores it into database.
     * Storing object is [SWEvent] with key from [title]
     */

    internal fun queueSingle(title : String, obj: Any): Deferred<Unit> = io { queueSingleSync(title, obj) }

}
