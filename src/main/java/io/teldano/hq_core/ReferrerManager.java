/*
 * Collects device and install identifiers and starts the attribution listeners. saveAid and
 * saveFid each pass an ID with a Props key to Utils.doIfDiffer, whose Runnable logs the ID as an
 * HQSdk event. enableReferrerTracking starts each attribution helper in a fixed order.
 */
package io.teldano.hq_core;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

class ReferrerManager {
    static void saveAid(final Context context) {
        try {
            // An Exception from the lookup, from doIfDiffer or from the logging goes to
            // Utils.handleException, so no Exception leaves saveAid.
            final String advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            Utils.le("advertisingId: " + advertisingId);
            Utils.doIfDiffer(context, Props.HQM_AID, advertisingId, new Runnable() {
                @Override
                public void run() {
                    final Map<String, String> properties = new HashMap<>();
                    properties.put("aid", advertisingId);
                    HQSdk.logEvent(Props.HQM_AID, properties);
                }
            });
        } catch (final Exception e) {
            Utils.handleException(e);
        }
    }

    //get firebase app instance id
    static void saveFid(final Context context) {
        // The Firebase lookup runs only when that class is on the classpath. Without the check,
        // the direct references below would fail in apps that lack Firebase Analytics.
        if (Utils.isInClasspath("com.google.firebase.analytics.FirebaseAnalytics")) {
            try {
                final FirebaseAnalytics inst = FirebaseAnalytics.getInstance(context);
                // getAppInstanceId is asynchronous, so saveFid returns before the ID is known. The
                // comparison and logging happen later, in the success listener.
                inst.getAppInstanceId().addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(final String aid) {
                        Utils.doIfDiffer(context, Props.FB_ID_SAVED, aid, new Runnable() {
                            @Override
                            public void run() {
                                final Map<String, String> properties = new HashMap<>();
                                properties.put("fbaid", aid);
                                // The instance id is read when the Runnable runs, not when the
                                // listener is added.
                                properties.put("fbiid", inst.getFirebaseInstanceId());
                                HQSdk.logEvent(Props.FB_SWSDK_USER_ID, properties);
                            }
                        });
                    }
                });
            } catch (Exception e) {
                if (HQSdk.isDebug) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * None of these calls is wrapped here, so any catching is up to each helper.
     */
    static void enableReferrerTracking(Context context) {
        AppsFlyerManager.setupAFReferrerReceiver(context);
        GoogleReferrerManager.setupListener(context);
        AdJustManager.setupListener(context);
        BranchManager.setupListener(context);
        TenjinManager.setupListener(context);
        KochavaManager.setupListener(context);
    }

}
