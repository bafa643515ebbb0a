/*
 * Schedules and cancels tagged periodic WorkManager jobs and records them in SharedPreferences.
 * schedule adds the tag to the SCHEDULED_JOBS set, then innerSchedule asks performIfNotScheduled
 * to check the tag's existing work, and performSchedule enqueues a request only when that check
 * passes. cancel and cancelAll cancel work by tag and store false under each tag key, leaving
 * SCHEDULED_JOBS unchanged. Most failures are caught and printed, not thrown.
 */
package io.teldano.hqsdkcore.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import io.teldano.hqsdkcore.HQSdk
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

object JobSchedulerUtils {

    /**
     * Handles a single tag; its false flag is written with commit, so it is stored before the
     * method returns.
     */
    fun cancel(context: Context, tag: String, hqmJobSp: SharedPreferences) {
        try {
            val workManager = WorkManager.getInstance(context)
            val editor = hqmJobSp.edit()

            debug("Cancelling job $tag...", "JobSchedulerUtils")

            workManager.cancelAllWorkByTag(tag)
            editor.putBoolean(tag, false)

            editor.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Cancels every tag ever added by schedule, since tags are never removed from the set.
     */
    fun cancelAll(context: Context, hqmJobSp: SharedPreferences) {
        try {
            val workManager = WorkManager.getInstance(context)
            val editor = hqmJobSp.edit()
            // Every tag that schedule recorded under SCHEDULED_JOBS.
            val tags = hqmJobSp.getStringSet("SCHEDULED_JOBS", emptySet()).orEmpty()

            for (tag in tags) {
                debug("Cancelling job $tag due to shutdown...", "JobSchedulerUtils")
                workManager.cancelAllWorkByTag(tag)
                editor.putBoolean(tag, false)
            }

            editor.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reified T lets T::class.java name the worker class. Work for the tag is cancelled first, so
     * KEEP does not retain an older entry under the same unique name.
     */
    inline fun <reified T : CoroutineWorker> performSchedule(workManager: WorkManager, interval: Long, units: TimeUnit, tag: String, networkConstraint: NetworkType?) {
        workManager.cancelAllWorkByTag(tag)

        var request = PeriodicWorkRequest.Builder(T::class.java, interval, units).addTag(tag)
        // Without a network type the request has no constraints at all.
        if (networkConstraint != null) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(networkConstraint)
                .build()
            request = request.setConstraints(constraints)
        }
        workManager.enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.KEEP, request.build())

        if (HQSdk.isDebug()) {
            Log.d("JobSchedulerUtils", "$tag is scheduled.")
        }
    }

    inline fun <reified T : CoroutineWorker> innerSchedule(context: Context, interval: Long, units: TimeUnit, tag: String, networkConstraint: NetworkType?) {
        try {
            val workManager = WorkManager.getInstance(context)

            // performSchedule runs later, on the thread that completes the status query, and only
            // if the check passes.
            performIfNotScheduled(workManager, tag, Runnable { performSchedule<T>(workManager, interval, units, tag, networkConstraint) })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A duplicate tag leaves the set the same size, but scheduling is still attempted.
     */
    inline fun <reified T : CoroutineWorker> schedule(context: Context, interval: Long, units: TimeUnit, tag: String, networkConstraint: NetworkType? = null) {
        if (HQSdk.isDebug()) {
            Log.d("JobSchedulerUtils", "Attempting to schedule $tag.")
        }

        val preferences = context.hqmJobSp()
        // The returned set is copied before adding, because a set from getStringSet must not be
        // modified in place.
        val jobs = preferences.getStringSet("SCHEDULED_JOBS", mutableSetOf())?.toMutableSet()
        jobs?.add(tag)
        preferences.edit().putStringSet("SCHEDULED_JOBS", jobs).commit()

        innerSchedule<T>(context, interval, units, tag, networkConstraint)
    }

    fun performIfNotScheduled(workManager: WorkManager, tag: String, runnable: Runnable) {
        try {
            val statuses = workManager.getWorkInfosByTag(tag)
            // Schedule only if nothing exists for the tag yet or some of its work was cancelled or failed
            statuses.addListener(Runnable {
                val workStatusList = statuses.get()

                // For example, [ENQUEUED] skips scheduling, while [ENQUEUED, CANCELLED]
                // reschedules; exceptions thrown here escape the surrounding try.
                if (workStatusList.isEmpty() || workStatusList.any { it.state == WorkInfo.State.CANCELLED || it.state == WorkInfo.State.FAILED }) {
                    runnable.run()
                }
            }, Executor { it.run() }) // Run the callback directly, without switching threads
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
