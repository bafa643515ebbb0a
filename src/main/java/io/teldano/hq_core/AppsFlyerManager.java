package io.teldano.hq_core;

import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

class AppsFlyerManager {

    // if not null, we have detected another library that uses the AppsFlyer attribution api.
    // We call its listener first and only after that do our job
    private static AppsFlyerConversionListener oldListener;

    static void setupAFReferrerReceiver(final Context context) {
        if (Utils.isInClasspath("com.appsflyer.AppsFlyerLib")) {
            Utils.ld("AppsFlyer detected");
        } else {
            return;
        }
        try {
            _setupAFReferrerReceiver(context);
        } catch (Throwable error) {
            if (HQSdk.isDebug) {
                error.printStackTrace();
            }
        }
    }

    @SuppressWarnings("Convert2Lambda")
    private static void _setupAFReferrerReceiver(final Context context) throws Throwable {
        Utils.ld("Setting up AppsFlyerConversionListener...");
        oldListener = reflectAFListener();
        final AppsFlyerConversionListener newListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                if (null != oldListener) oldListener.onInstallConversionDataLoaded(conversionData);
                Utils.parseReferrer(context, conversionData, "_af_open");
            }

            @Override
            public void onInstallConversionFailure(String s) {
                if (null != oldListener) oldListener.onInstallConversionFailure(s);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                if (null != oldListener) oldListener.onAppOpenAttribution(conversionData);
                Utils.parseReferrer(context, conversionData, "_af");
            }

            @Override
            public void onAttributionFailure(String s) {
                if (null != oldListener) oldListener.onAttributionFailure(s);
            }
        };

        // be first one
        registerNewListener(context, newListener);
        // and keep checking every second that we are still the first one
        waitForUserListener(context, newListener);
    }

    private static void registerNewListener(final Context context, AppsFlyerConversionListener newListener) {
        AppsFlyerLib.getInstance().registerConversionListener(context, newListener);
    }

    private static void waitForUserListener(final Context context, final AppsFlyerConversionListener newListener) {
        // ugly, but we have race condition in API.
        // It is possible that we are first only till user will set up his own listener.
        // So we need to keep checking
        final int[] counter = {0};
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (counter[0] == 5) {
                    Utils.ld("AppFlyer detected");
                    timer.cancel();
                }
                counter[0]++;
                AppsFlyerConversionListener userListener = null;
                try {
                    userListener = reflectAFListener();
                } catch (Exception e) {
                    if (HQSdk.isDebug) {
                        e.printStackTrace();
                    }
                }
                if (userListener != null && userListener != newListener) {
                    // user listener found, remember it!
                    oldListener = userListener;
                    // so, our listener is replaced by user
                    // we should set our listener again
                    registerNewListener(context, newListener);
                }
            }
        }, 1000, 1000);
    }

    @SuppressWarnings({"ConstantConditions", "ConstantIfStatement", "JavaReflectionMemberAccess"})
    private static AppsFlyerConversionListener reflectAFListener() throws Exception, Error {
        final AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
        if (appsFlyerLib == null) return null;
        final String conversionListenerCanonicalName = AppsFlyerConversionListener.class.getCanonicalName();
        if (conversionListenerCanonicalName == null) return null;
        for (final Field field : appsFlyerLib.getClass().getDeclaredFields()) {
            final String fieldCanonicalName = field.getType().getCanonicalName();
            if (fieldCanonicalName != null && fieldCanonicalName.equals(conversionListenerCanonicalName)) {
                field.setAccessible(true);
                return (AppsFlyerConversionListener) field.get(appsFlyerLib);
            }
        }
        return null;
    }

}
