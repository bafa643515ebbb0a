/*
 * After a fixed delay, reads install attribution values from the Tenjin SDK and its preferences
 * and hands them to Utils.parseReferrer. setupListener schedules a one-shot Timer task maxWaitTime
 * ms later. That task cancels its timer and calls getReferrer, and prints failures only in debug
 * mode. getReferrer gets the Tenjin instance and calls its declared getParams method by
 * reflection. It then merges two of those values with three from the tenjinInstallPreferences
 * file, leaving out nulls.
 */
package io.teldano.hq_core;

import android.content.Context;
import android.content.SharedPreferences;

import com.tenjin.android.TenjinSDK;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

class TenjinManager {
    /**
     * Delay in milliseconds: 8000 means the read happens 8 seconds after setupListener.
     */
    private static final long maxWaitTime = 8000;

    static void setupListener(final Context context) {
        // The classpath check only decides whether the log line is written. The task is scheduled
        // either way, and a missing class would surface as a Throwable inside the task, where it
        // is caught.
        if (Utils.isInClasspath("com.tenjin.android.TenjinSDK")) {
            Utils.ld("Tenjin referrer received");
        }

        try {
            // Each call starts its own Timer thread. Cancelling it at the start of the task lets
            // that thread end after this single run.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    try {
                        getReferrer(context);
                    } catch (Throwable e) {
                        if (HQSdk.isDebug) {
                            e.printStackTrace();
                        }
                    }
                }
            }, maxWaitTime);
        } catch (final Throwable t) {
            if (HQSdk.isDebug) {
                t.printStackTrace();
            }
        }

    }

    @SuppressWarnings("unchecked")
    static private void getReferrer(final Context context) throws Throwable {
        String TENJIN_REFERENCE_ID = "tenjin_reference_id";
        String ADVERTISING_ID = "advertising_id";
        String TENJIN_REFERENCE_ID_OLD = "tenjinReferenceId";
        String TENJIN_INSTALL_REFERRER = "tenjinInstallReferrer";
        String TENJIN_GOOGLE_INSTALL_REFERRER = "tenjinGoogleInstallReferrer";

        Object tenjinInstance = TenjinSDK.getInstance(context, "stub-key");
        // A null instance ends the read with nothing passed on.
        if (tenjinInstance == null) return;
        // getDeclaredMethods lists only methods declared on the runtime class itself, including
        // non-public ones. setAccessible lets invoke reach getParams whatever its access level.
        final Method[] methods = tenjinInstance.getClass().getDeclaredMethods();
        for (Method method : methods) {
            if ("getParams".equals(method.getName())) {
                method.setAccessible(true);
                // The call passes no arguments, so a getParams that takes parameters would throw
                // here. The timer task catches that.
                Map<String, ?> params = (Map<String, ?>) method.invoke(tenjinInstance);
                Object referenceIdOld = null;
                Object referenceId = null;
                Object advertisingId = null;
                Object tenjinInstallReferrer = null;
                Object tenjinGoogleInstallReferrer = null;
                // The two sources are read independently, and a null map from either one leaves
                // its values null.
                final SharedPreferences sharedPreferences = context.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE);
                final Map<String, ?> allEntries = sharedPreferences.getAll();
                if (params != null) {
                    referenceId = params.get(TENJIN_REFERENCE_ID);
                    advertisingId = params.get(ADVERTISING_ID);
                }
                if (allEntries != null) {
                    referenceIdOld = allEntries.get(TENJIN_REFERENCE_ID_OLD);
                    tenjinInstallReferrer = allEntries.get(TENJIN_INSTALL_REFERRER);
                    tenjinGoogleInstallReferrer = allEntries.get(TENJIN_GOOGLE_INSTALL_REFERRER);
                }
                // Only non-null values are copied, under the names they were read by. For example,
                // if only advertising_id is found, data holds that one entry, and with nothing
                // found an empty map is passed on.
                final Map data = new HashMap<>();
                if (referenceId != null) {
                    data.put(TENJIN_REFERENCE_ID, referenceId);
                }
                if (advertisingId != null) {
                    data.put(ADVERTISING_ID, advertisingId);
                }
                if (referenceIdOld != null) {
                    data.put(TENJIN_REFERENCE_ID_OLD, referenceIdOld);
                }
                if (tenjinInstallReferrer != null) {
                    data.put(TENJIN_INSTALL_REFERRER, tenjinInstallReferrer);
                }
                if (tenjinGoogleInstallReferrer != null) {
                    data.put(TENJIN_GOOGLE_INSTALL_REFERRER, tenjinGoogleInstallReferrer);
                }
                Utils.ld("Tenjin referrer received");
                // The collected values are passed with the tag "_tj".
                Utils.parseReferrer(context, data, "_tj");
                // Stops after the first method named getParams.
                break;
            }
        }
    }
}
