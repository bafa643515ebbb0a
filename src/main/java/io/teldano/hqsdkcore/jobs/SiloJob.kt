package io.teldano.hqsdkcore.jobs

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * The periodic upload of the queued events to the silo.
 */
class SiloJob(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        Silo.uploadData(applicationContext)
        return Result.success()
    }
}
