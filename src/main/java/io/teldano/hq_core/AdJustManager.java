/*
 * Reads the current Adjust attribution once, and only if the Adjust SDK is on the classpath. It
 * copies each non-null string field into a map keyed by the field's name and hands that map to
 * Utils.parseReferrer with the "_aj" suffix. No callback is registered, so an attribution that
 * Adjust has not produced yet when this runs is not picked up by this call.
 */
package io.teldano.hq_core;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import java.util.HashMap;
import java.util.Map;

class AdJustManager {

    static void setupListener(final Context context) {
        // The Adjust calls below run only when the class was found; otherwise the method returns
        // without touching Adjust.
        if (Utils.isInClasspath("com.adjust.sdk.Adjust")) {
            Utils.ld("Adjust detected");
        } else {
            return;
        }
        try {
            AdjustAttribution attribution = Adjust.getAttribution();
            // A null attribution sends nothing, and nothing retries later.
            if (null != attribution) {
                Utils.ld("Adjust attribution received");
                Map<String, String> referrerData = new HashMap<>();

                // Null fields are skipped, so the map holds only the keys Adjust filled in.
                if (null != attribution.adid) {
                    referrerData.put("adid", attribution.adid);
                }

                if (null != attribution.adgroup) {
                    referrerData.put("adgroup", attribution.adgroup);
                }

                if (null != attribution.campaign) {
                    referrerData.put("campaign", attribution.campaign);
                }

                if (null != attribution.clickLabel) {
                    referrerData.put("clickLabel", attribution.clickLabel);
                }

                if (null != attribution.creative) {
                    referrerData.put("creative", attribution.creative);
                }

                if (null != attribution.network) {
                    referrerData.put("network", attribution.network);
                }

                if (null != attribution.trackerName) {
                    referrerData.put("trackerName", attribution.trackerName);
                }

                if (null != attribution.trackerToken) {
                    referrerData.put("trackerToken", attribution.trackerToken);
                }

                Utils.parseReferrer(context, referrerData, "_aj");
            }
        } catch (Throwable error) {
            if (HQSdk.isDebug) {
                error.printStackTrace();
            }
        }
    }

}
