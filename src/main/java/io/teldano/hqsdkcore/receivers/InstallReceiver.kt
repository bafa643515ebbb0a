/*
 * Handles an install broadcast that carries a referrer extra. When the extra is present, its value
 * is queued under the key "referrer" through Queueable.queueSingle, together with the current time
 * in milliseconds as "utc". The referrer text is then split into key/value pairs.
 */
package io.teldano.hqsdkcore.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.teldano.hqsdkcore.utils.Queueable
import io.teldano.hqsdkcore.utils.debug

class InstallReceiver: BroadcastReceiver() {
    companion object {
        private const val REFERRER = "referrer"
    }
    
    override fun onReceive(context: Context, intent: Intent?) {
        debug("starting", tag = "InstallReceiver")
        if (intent != null) {
            val packageUri = intent.data
            debug("packageName: ${packageUri?.encodedSchemeSpecificPart}", tag = "InstallReceiver")
            val extras = intent.extras
            
            if (extras != null) {
                // Bundle.get returns an untyped value, so the referrer may be of any type; it is
                // passed to the queue unchanged and is turned into text only for the split below.
                val referrer = extras.get(REFERRER)
                if (referrer != null) {
                    Queueable.queueSingle(
                        REFERRER, mapOf(
                            REFERRER to referrer,
                            "utc" to System.currentTimeMillis()
                        )
                    )
                }
                
                if (referrer != null) {
                    val trackMap = HashMap<String, String>()
                    // "a=1&b=2" gives the pairs a→1 and b→2. A part such as "c" or "d=e=f" does
                    // not split into exactly two pieces and is skipped.
                    val referrerRows = referrer.toString().split("&")
                    for (i in referrerRows.indices) {
                        val referrerDataPair = referrerRows[i].split("=")
                        if (referrerDataPair.size == 2) {
                            trackMap.put(referrerDataPair[0], referrerDataPair[1])
                        }
                    }
                }
            }
        }
    }

}
