/*
 * Runs a function after a delay on a background coroutine, keyed by tag, and limits how often a
 * tag's pending run is restarted. suppressSpam creates a JobStruct for a new tag. For a known tag,
 * it cancels and replaces the job only when more than delay - 500 ms have passed since
 * lastExecTime, and drops the call otherwise. Every call then triggers clearJobs, which sweeps
 * stale entries at most once per CLEAR_INTERVAL.
 */
package io.teldano.hqsdkcore.managers

import io.teldano.hqsdkcore.utils.bg
import io.teldano.hqsdkcore.utils.debug
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

internal object DelayedStarter {

  private const val CLEAR_INTERVAL = 10 * 60 * 1000L // 10 min

  private val delayedTasksMap = mutableMapOf<String, JobStruct>()
  /**
   * Starts at 600000 ms, far below the current epoch time, so the first clearJobs call always
   * sweeps.
   */
  private var lastClearTime = CLEAR_INTERVAL

  data class JobStruct(
    var job: Deferred<Unit>,
    var lastExecTime: Long = 0
  )

  private fun clearJobs() = bg {
    if (System.currentTimeMillis() - lastClearTime > CLEAR_INTERVAL) {
      lastClearTime = System.currentTimeMillis()

      synchronized(delayedTasksMap) {
        val iterator = delayedTasksMap.entries.iterator()
        while (iterator.hasNext()) {
          val entry = iterator.next()
          // Drops entries not restarted for over 10 min whose job is no longer pending. New
          // entries keep lastExecTime 0, so a sweep after their job ran removes them.
          if (!entry.value.job.isActive && System.currentTimeMillis() - entry.value.lastExecTime > CLEAR_INTERVAL) {
            iterator.remove()

            debug("Deleting job '${entry.key}'", "DelayedStarter")
          }
        }
      }
    }
  }

  private fun createJob(delay: Long, function: () -> Unit): Deferred<Unit> {
    return bg {
      delay(delay)

      function()
    }
  }

  fun suppressSpam(tag: String, delay: Long, function: () -> Unit) {
    synchronized(delayedTasksMap) {
      delayedTasksMap[tag]?.let {
        // Example with delay 2000: a tag created at T has lastExecTime 0, so a call at T+100
        // restarts the job (now due at T+2100). A call at T+1000 then sees 900, not above 1500,
        // and is ignored.
        if (System.currentTimeMillis() - it.lastExecTime > delay - 500) {

          it.lastExecTime = System.currentTimeMillis()

          delayedTasksMap[tag]?.job?.cancel()
          delayedTasksMap[tag]?.job = createJob(delay, function)
        }
      } ?: run {
        delayedTasksMap.put(tag, JobStruct(createJob(delay, function)))
      }
    }

    clearJobs()
  }
}
