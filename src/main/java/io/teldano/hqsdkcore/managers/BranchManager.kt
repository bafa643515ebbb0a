/*
 * Collects referrer data from the Branch SDK when Branch is on the classpath. setupListener
 * schedules a one-shot Timer. After maxWaitTime, the timer thread merges Branch's latest referring
 * params with values read from PrefHelper into one map. The map's string form goes to doIfDiffer
 * under HQM_BRANCH_REFERRER, whose block stamps utc and queues the map through HQSdk. The map is
 * then handed to ReferrerManager.parseReferrer with the "_br" suffix.
 */
package io.teldano.hqsdkcore.managers

import android.content.Context
import io.branch.referral.Branch
import io.branch.referral.PrefHelper
import io.teldano.hqsdkcore.HQSdk
import io.teldano.hqsdkcore.utils.debug
import io.teldano.hqsdkcore.utils.doIfDiffer
import io.teldano.hqsdkcore.utils.error
import io.teldano.hqsdkcore.utils.excludeNullAndPut
import io.teldano.hqsdkcore.utils.toHashMap
import io.teldano.hqsdkcore.utils.toReferrerString
import java.util.Timer
import java.util.TimerTask

object BranchManager {

  private const val LOGGER_TAG = "BranchListener"
  private const val HQM_BR_REFERRER = "HQM_BRANCH_REFERRER"

  /**
   * Milliseconds the timer waits after setupListener before reading the referrer data.
   */
  private val maxWaitTime = 8000L // ms

  private fun parseBranchReferrer(context: Context) {
    debug("Parsing referrer ...", LOGGER_TAG)

    val prefHelper = PrefHelper.getInstance(context)
    if (prefHelper != null) {
      val data = Branch.getInstance().latestReferringParams
      // Branch's params become a mutable map so the PrefHelper values below can be added, each one
      // passed through branchTrim first.
      val rMap = data.toHashMap().toMutableMap()
      excludeNullAndPut(rMap, "appLink", prefHelper.appLink.branchTrim())
      excludeNullAndPut(rMap, "deviceFingerPrintID", prefHelper.deviceFingerPrintID.branchTrim())
      excludeNullAndPut(rMap, "externalIntentExtra", prefHelper.externalIntentExtra.branchTrim())
      excludeNullAndPut(rMap, "externalIntentUri", prefHelper.externalIntentUri.branchTrim())
      excludeNullAndPut(rMap, "googlePlayReferrer", prefHelper.googlePlayReferrer.branchTrim())
      excludeNullAndPut(
        rMap,
        "googleSearchInstallIdentifier",
        prefHelper.googleSearchInstallIdentifier.branchTrim()
      )
      excludeNullAndPut(rMap, "identity", prefHelper.identity.branchTrim())
      excludeNullAndPut(rMap, "installParams", prefHelper.installParams.branchTrim())
      excludeNullAndPut(
        rMap,
        "installReferrerParams",
        prefHelper.installReferrerParams.branchTrim()
      )
      excludeNullAndPut(rMap, "linkClickID", prefHelper.linkClickID.branchTrim())
      excludeNullAndPut(rMap, "linkClickIdentifier", prefHelper.linkClickIdentifier.branchTrim())
      excludeNullAndPut(rMap, "userURL", prefHelper.userURL.branchTrim())
      // The compared string is built before utc is added, so the timestamp plays no part in the
      // comparison.
      context.doIfDiffer(HQM_BR_REFERRER, rMap.toString()) {
        rMap["utc"] = System.currentTimeMillis()
        HQSdk.queue(HQM_BR_REFERRER, rMap)
      }

      try {
        // An exception escaping a TimerTask would end the Timer's thread, so anything the shared
        // referrer parser throws stops here.
        ReferrerManager.parseReferrer(
          context,
          rMap.toReferrerString(),
          "_br"
        )
      } catch (e: Exception) {
        // failures of the generic referrer parsing are ignored
      }
    } else {
      error("PrefHelper is null", LOGGER_TAG)
    }
  }

  private fun extractReferrerData(context: Context?) {
    if (context == null) return

    debug("Setting referrer extractor timer...", LOGGER_TAG)
    // Each call creates its own Timer; parsing runs on that timer's thread after maxWaitTime,
    // and the task cancels the timer, so its thread ends after this one run.
    val timer = Timer()
    timer.schedule(object : TimerTask() {
      override fun run() {
        timer.cancel()
        debug("Firing referrer extractor...", LOGGER_TAG)
        parseBranchReferrer(context)
      }
    }, maxWaitTime)
  }

  /**
   * Without the library, referencing Branch::class raises an Error such as NoClassDefFoundError
   * rather than an Exception, which is why the catch takes Throwable.
   */
  private fun hasBranchOnClasspath(): Boolean {
    return try {
      Class.forName(Branch::class.java.name)
      debug("Branch is detected", LOGGER_TAG)
      true
    } catch (e: Throwable) {
      if (HQSdk.isDebug()) {
        e.printStackTrace()
      }
      debug("Branch not detected", LOGGER_TAG)
      false
    }
  }

  /**
   * The application context is passed so the timer does not hold the caller's context. The catch
   * covers only scheduling, because parsing runs later on the timer thread. It reports failures as
   * an hqm_error event with the stack trace.
   */
  internal fun setupListener(context: Context) {
    if (hasBranchOnClasspath()) {
      try {
        extractReferrerData(context.applicationContext)
      } catch (e: Exception) {
        e.printStackTrace()
        error("error: ${e.localizedMessage}", LOGGER_TAG)
        HQSdk.queue("hqm_error", mapOf(
          "error" to "Exception in enableReferrerTracking: ${e.localizedMessage}\n${e.stackTrace?.contentDeepToString()}",
          "utc" to System.currentTimeMillis()
        ))
      }
    }
  }
}
