/*
 * Schedules a single read of the Kochava attribution, eight seconds after setupListener is called,
 * on a Timer thread. The raw attribution string goes to Utils.parseReferrer with the "_ko" suffix.
 */
package io.teldano.hq_core;

import android.content.Context;

import com.kochava.base.Tracker;

import java.util.Timer;
import java.util.TimerTask;

class KochavaManager {

    /**
     * In milliseconds: 8 * 1000 = 8000, i.e. eight seconds.
     */
    private static final long maxWaitTime = 8 * 1000;

    static void setupListener(final Context context) {
        if (Utils.isInClasspath("com.kochava.base.Tracker$Configuration")) {
            Utils.ld("Kochava detected");
        }

        try {
            //Kochava attribution is read once, after a delay.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling at the start ends the timer's thread after this one run, so the
                    // task never repeats.
                    timer.cancel();
                    try {
                        getReferrer(context);
                    } catch (Throwable error) {
                        if (HQSdk.isDebug) {
                            error.printStackTrace();
                        }
                    }
                }
            }, maxWaitTime);
        } catch (Throwable error) {
            if (HQSdk.isDebug) {
                error.printStackTrace();
            }
        }
    }

    private static void getReferrer(Context context) {
        String attribution = Tracker.getAttribution();

        Utils.ld("Kochava referrer received");
        Utils.parseReferrer(context, attribution, "_ko");
    }

}
