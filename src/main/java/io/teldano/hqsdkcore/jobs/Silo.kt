/*
 * Uploads locally queued events to the remote silo in size-bounded chunks and reports failures
 * through sendToSlack. uploadData is the entry point: it resets the chunk size limit and, through
 * guard, calls innerStartSilo, which wraps startDataUpload in retryIOOnException and halves the
 * limit on each failure callback. startDataUpload resets the per-run fields and runs
 * innerStartSiloUpload, which drains the DAO page by page through innerUploadData and then sends
 * the error report. All state lives in the object's mutable fields and is shared between runs; the
 * report buffers are emptied only by sendRemoteInconsistency.
 */
package io.teldano.hqsdkcore.jobs

import android.content.Context
import android.os.Build
import io.teldano.hqsdkcore.HQSdk
import io.teldano.hqsdkcore.models.SWEvent
import io.teldano.hqsdkcore.models.SiloData
import io.teldano.hqsdkcore.room.SiloDao
import io.teldano.hqsdkcore.utils.Queueable
import io.teldano.hqsdkcore.utils.debug
import io.teldano.hqsdkcore.utils.error
// Context.getDeviceId() (API 34) is a member that would shadow the extension.
import io.teldano.hqsdkcore.utils.getDeviceId as getWifiDeviceId
import io.teldano.hqsdkcore.utils.guard
import io.teldano.hqsdkcore.utils.retryIO
import io.teldano.hqsdkcore.utils.retryIOOnException

internal object Silo {
    private const val KB5 = 5 * 1024
    private const val KB256 = 256 * 1024
    private const val MAX_ENTITIES = 1000
    private var counter = 0
    /**
     * Holds the HTTP code of the most recent silo response and is reset to 0 at the start of each
     * upload.
     */
    private var httpCode = 0
    private var rejectedCounter = 0
    /**
     * Report buffers: msgError and exMessage build up across chunks and retries until
     * sendRemoteInconsistency empties them.
     */
    private var msgRemote = ""
    private var msgError = ""
    private var exMessage = ""
    /**
     * This is the current chunk byte limit, starting at 256 KB per request and halved on failures:
     * 256K, 128K, 64K, 32K, 16K, 8192, then 4096, which is not above KB5, so halving stops there.
     */
    private var sizeConstraint = KB256

    // Splits events into chunks; a new chunk starts once the accumulated size reaches maxByteSize
    private fun chunkedBySize(
        events: List<SWEvent>,
        maxByteSize: Int = sizeConstraint
    ): ArrayList<List<SWEvent>>? {
        val outer = ArrayList<List<SWEvent>>()
        var chunkBytes = 0
        // Empty input yields null rather than an empty list, so callers use ?. on the result.
        if (events.isEmpty()) {
            return null
        }
        var inner = ArrayList<SWEvent>()
        events.forEach {
            // The limit is checked before adding, so a chunk can overshoot by its last event: with
            // a limit of 10 and sizes 4,4,4,4 the chunks are [4,4,4] (12 bytes) and [4].
            if (chunkBytes >= maxByteSize) {
                // slice takes a copy because inner is cleared and reused for the next chunk.
                outer.add(inner.slice(0 until inner.size))
                inner.clear()
                chunkBytes = 0
            }
            inner.add(it)
            chunkBytes += it.size
        }
        // The last, possibly partial chunk is added as the list itself, which is not modified
        // afterwards.
        outer.add(inner)
        return outer
    }


    private fun innerUploadData(context: Context, dao: SiloDao, uuid: String, cUuid: String?): Boolean {
        // Reads always start at offset 0 because every successfully sent chunk is deleted, so the
        // next read returns the following rows; the loop ends once the table is empty.
        var onePage = dao.getAll(0, MAX_ENTITIES)
        while (onePage.isNotEmpty()) {
            debug("Uploading to silo; remaining entries: ${onePage.size}", "SiloJob")
            val chunks = chunkedBySize(onePage, sizeConstraint)

            chunks?.forEach { chunk ->
                val eventsByKey = chunk.groupBy({ it.key }, { it.data })

                // Events in a chunk are grouped so that each key maps to the list of its data
                // values.
                val call = HQSdk.sendToSilo(context, SiloData(data = eventsByKey, uuid = uuid, c_uuid = cUuid))
                // A null call aborts the whole upload and returns false, leaving the current chunk
                // in the DAO.
                if (call == null) {
                    error("Encryption failed or sdk was not initialized.", "SiloJob")
                    return false
                }
                val response = call.execute()
                httpCode = response.code()
                // A chunk counts as failed on a non-2xx code or on a body whose status is not
                // "ok", including a missing body.
                if (!response.isSuccessful || response.body()?.status != "ok") {
                    // Only a 413 deletes the rejected chunk; other failures keep it queued so it
                    // is sent again in a later pass.
                    if (response.code() == 413) {
                        dao.remove(chunk)
                        error("failed; response code: ${response.code()}; removing malformed data...", "SiloJob")
                    }
                    msgError += "\nchunk size: ${chunk.size}; code: ${response.code()}\n ${chunk.take(20)} \n${response.body()?.status}\n ${response.body()?.errors}\n\n"
                    if (response.body() != null && response.body()?.status != "ok") {
                        HQSdk.instance?.let {
                            it.sendToSlack(">/sdk/silo returned error" +
                                    "\nstatus: ${response.body()?.status}" +
                                    "\nerrors: ${response.body()?.errors}" +
                                    "\napiKey: `${it.hqmSp.getString("API_KEY", "")}`" +
                                    "\nuuid: `${HQSdk.getUuid(context)}`" +
                                    "\nversion: `1.2.3-beta06`" +
                                    "\nisDebug: `${HQSdk.isDebug()}`" +
                                    "\n```$eventsByKey```")
                        }
                    }
                    // Returns true after the first failed chunk and ends this pass; the remaining
                    // chunks and pages stay in the DAO.
                    return true
                }
                // The chunk is deleted only after a successful response, which keeps the offset-0
                // paging above moving forward.
                dao.remove(chunk)
            }
            onePage = dao.getAll(0, MAX_ENTITIES)
        }
        debug("Uploading complete", "SiloJob")
        // False here means the DAO was drained.
        return false
    }

    private fun sendRemoteInconsistency(context: Context) {
        // Nothing is sent when both buffers are empty, but the buffers below are cleared either
        // way, so each report covers only what built up since the previous one.
        if (msgRemote.isNotEmpty() || msgError.isNotEmpty()) {
            HQSdk.instance?.let {
                it.sendToSlack(
                    "${
                        if (msgRemote.isNotEmpty()) ">Remote inconsistency."
                        else if (msgError.isNotEmpty()) ">Errors."
                        else ">Unknown"
                    }" +
                            "\napiKey: `${it.hqmSp.getString("API_KEY", "")}`" +
                            "\nuuid: `${HQSdk.getUuid(context)}`" +
                            "\nversion: `1.2.3-beta06`" +
                            "\nisDebug: `${HQSdk.isDebug()}`" +
                            "\ndeviceId: `${context.getWifiDeviceId()}`" +
                            "\nmanufacturer: `${Build.MANUFACTURER}`; `${Build.DEVICE}`; `${Build.BRAND}`; `${Build.FINGERPRINT}`; `${Build.HARDWARE}`; `${Build.ID}`; `${Build.BOARD}`; `${Build.MODEL}`; `${Build.PRODUCT}`; `${Build.TAGS}`; `${Build.HOST}`; `${Build.USER}`; `${Build.TYPE}`" +
                            (if (exMessage.isNotEmpty()) "\nexMessage: `$exMessage`" else "") +
                            (if (msgRemote.isNotEmpty()) "\ninconsistency: \n```$msgRemote```\n" else "") +
                            (if (msgError.isNotEmpty()) "\nerrors: \n```$msgError```" else "")
                )
            }
        }
        msgRemote = ""
        msgError = ""
        exMessage = ""
    }

    @Suppress("unused")
    private fun testChunker() {
        (0..9).forEach { j ->
            val events = ArrayList<SWEvent>()
            val count = (1..2_000).random()
            val maxSize = (1..256).random()
            var dataSize = 0
            (0 until count).forEach { i ->
                val s = "data_$i".length
                dataSize += s
                events.add(SWEvent("key_$i", "data_$i", s))
            }
            var cSize = 0
            var idx = 0
            var cDataSize = 0
            // Over 10 random runs, checks that chunking keeps both the event count and the total
            // size; the last log line shows two booleans that are true when both match.
            chunkedBySize(events, maxSize)
                ?.forEach { chunk ->
                    idx++
                    cSize += chunk.size
                    chunk.forEach { cDataSize += it.size }
                }
            error(
                "=== chunker test $j:\n   initial size: ${events.size};\n   data size: $dataSize;\n" +
                        "   chunked size: $cSize;\n" +
                        "   chunked data size: $cDataSize\n" +
                        "   iterations: $idx\n" +
                        "=========== ${events.size == cSize} ${dataSize == cDataSize}\n",
                "SiloJob"
            )
        }
    }

    private suspend fun innerStartSilo(context: Context) {
        retryIOOnException(
            times = 8,
            onFailure = {
                if (sizeConstraint > KB5) {
                    // Each failure callback halves the limit so the next attempt uses smaller
                    // chunks; the > KB5 check makes 4096 bytes the smallest limit.
                    sizeConstraint /= 2
                }
            }
        ) {
            startDataUpload(context)
        }
    }


    private suspend fun innerStartSiloUpload(context: Context) {
        // A missing UUID or DAO logs an error and returns without uploading or reporting.
        val uuid = HQSdk.getUuid(context) ?: return error("UUID is null", "SiloJob")
        val dao = Queueable.dao ?: return error("Silo dao is null", "SiloJob")

        // innerUploadData returns true after a rejected chunk and false when the DAO is drained or
        // no call could be built.
        retryIO(times = 5) {
            debug("Uploading to Silo...", "SiloJob")
            innerUploadData(context, dao, uuid, HQSdk.getUserId(context))
        }

        // This is reached only if retryIO returns normally; an exception skips the report, so the
        // buffers carry over to a later run.
        sendRemoteInconsistency(context)
    }

    private suspend fun startDataUpload(context: Context) {
        counter = 0
        httpCode = 0
        rejectedCounter = 0

        try {
            debug("Starting upload to Silo...", "SiloJob")
            innerStartSiloUpload(context)
        } catch (e: Throwable) {
            // Messages from every failed attempt are appended, separated by "; ".
            exMessage += "${e.message}; "
            // Read-only mode shuts the SDK down on both the failure and the success path, and
            // rethrowing passes the exception on to retryIOOnException.
            if (HQSdk.isReadOnly) HQSdk.shutdown(context.applicationContext)
            throw e
        }
        if (HQSdk.isReadOnly) HQSdk.shutdown(context.applicationContext)
    }

    internal suspend fun uploadData(context: Context) {
        if (!HQSdk.isInitialized) {
            debug("HQSdk is not initialized; ignoring upload request", "SiloJob")
            return
        }
        guard(
            debugMessage = "SiloJob is in progress; ignoring upload request",
            tag = "SiloJob"
        ) {
            // Each request starts again from the 256 KB limit, undoing any halving left by an
            // earlier run.
            sizeConstraint = KB256
            innerStartSilo(context)
        }
    }

}
