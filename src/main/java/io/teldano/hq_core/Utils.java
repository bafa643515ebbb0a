/*
 * Shared static helpers for the SDK. They cover preference access under two fixed file names, a
 * four-thread background pool, debug-gated logging, run-once and run-on-change guards kept in
 * preferences, and a retry loop with capped exponential backoff. Event batches are assembled by
 * hand into a JSON string, encrypted with a caller-supplied Cipher and Base64-encoded. Referrer
 * data arrives as a map or an "a=b&c=d" string; calls from the main thread move the work to the
 * pool, and doIfDiffer then logs it through HQSdk.logEvent only when the value changes. The JSON
 * helpers copy JSONObject contents into maps.
 */
package io.teldano.hq_core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import okhttp3.Credentials;

import org.json.JSONException;
import org.json.JSONObject;

class Utils {
    private static final String TAG = "HQMonitor";
    /**
     * Mutable static header map filled by an anonymous-subclass initializer: a Basic Authorization
     * value built by OkHttp's Credentials helper plus a version header.
     */
    static Map<String,String> hqmHeaders = new HashMap<String, String>() {{
        put("Authorization", Credentials.basic("YOUR_USERNAME", "YOUR_PASSWORD"));
        put("HqmVersion", "2.0.0-alpha03");
    }};
    /**
     * One fixed pool of four threads serves every bg call; tasks beyond four wait in the queue
     * instead of creating new threads.
     */
    private static final ExecutorService threadPool = Executors.newFixedThreadPool(4);
    /**
     * Orders events ascending by the natural ordering of their key field; sortEvents uses it.
     */
    private static final Comparator<SWEvent> swEventComparator = new Comparator<SWEvent>() {
        @Override
        public int compare(SWEvent e1, SWEvent e2) {
            return e1.key.compareTo(e2.key);
        }
    };
    static Gson gson = new Gson();

    /**
     * Returns the private "sw_sdk" preferences, which hold the doOnce and doIfDiffer flags and the
     * uuid that UuidReceiver reads. A null context gives null, so each caller must check the
     * result.
     */
    static SharedPreferences getSP(Context appContext) {
        if (appContext == null) {
            handleError("getSP: context == null");
            return null;
        }
        return appContext.getSharedPreferences("sw_sdk", Context.MODE_PRIVATE);
    }

    /**
     * Same null handling as getSP, but opens a separate preference file.
     */
    static SharedPreferences getAppSP(Context appContext) {
        if (appContext == null){
            handleError("getAppSP: context == null");
            return null;
        }

        return appContext.getSharedPreferences("APP_SP_NAME", Context.MODE_PRIVATE);
    }

    static void bg(Runnable r) {
        threadPool.submit(r);
    }

    /**
     * Writes only when HQSdk.isDebug is set; le below logs unconditionally.
     */
    static void ld(String text) {
        if (HQSdk.isDebug)
            Log.d(TAG, text);
    }

    static void le(String text) {
        Log.e(TAG, text);
    }

    /**
     * Runs r at most once per key, across restarts. The "doOnce_<key>" flag is written
     * synchronously with commit() before r runs, so a throwing r is not run again on a later call.
     */
    static void doOnce(Context appContext, String key, Runnable r) {
        SharedPreferences sp = getSP(appContext);
        if (sp == null) {
            handleError("doOnce: sp == null");
            return;
        }
        String dKey = "doOnce_" + key;
        boolean done = sp.getBoolean(dKey, false);
        if (!done) {
            sp.edit().putBoolean(dKey, true).commit();
            r.run();
        }
    }

    /**
     * Runs r whenever value differs from the one last stored under "doINE_<key>". Because the
     * stored default is an empty string, the first non-empty value always runs it; for example,
     * values "a", "a", "b" run r on the first and third calls.
     */
    static void doIfDiffer(Context appContext, String key, String value, Runnable r) {
        SharedPreferences sp = getSP(appContext);
        if (sp == null) {
            handleError("doOnce: sp == null");
            return;
        }
        String dKey = "doINE_" + key;
        boolean done = sp.getString(dKey, "").equals(value);
        if (!done) {
            sp.edit().putString(dKey, value).commit();
            r.run();
        }
    }

    /**
     * Calls queryFunction up to maxCount times and sleeps after each non-server failure,
     * multiplying the delay and capping it at maxDelay. One more attempt follows the loop, giving
     * up to maxCount+1 calls. For example, maxCount 3, delay 1000, multiplier 2 and cap 5000 give
     * sleeps of 1000, 2000 and 4000 ms before the final call.
     */
    static void retryIOOnException(int maxCount,
                                   long currentDelay,
                                   long maxDelay,
                                   double multiplier,
                                   Runnable preRetry,
                                   boolean swallowLastError,
                                   ThrowingRunnable queryFunction) throws Exception {
        if (queryFunction == null)
            return;
        HQSdkServerException sdkServerException = null;
        for (int i = 0; i < maxCount; i++) {
            try {
                queryFunction.run();
                return;
            } catch (HQSdkServerException e) {
                sdkServerException = e;
                // server errors are not retried
                break;
            } catch (Exception e) {
                handleException(e);
                // preRetry runs after each ordinary failure, before the sleep.
                if (preRetry != null) preRetry.run();
            }
            try {
                Thread.sleep(currentDelay);
            } catch (InterruptedException e) {
                //swallowing exception to keep retrying
                handleException(e);
            }
            // The compound assignment multiplies in floating point and truncates back to long, so
            // 1000 × 1.5 gives 1500.
            currentDelay *= multiplier;
            if (currentDelay > maxDelay)
                currentDelay = maxDelay;
        }
        if (sdkServerException != null) throw sdkServerException;
        // If maxCount is 0 only this attempt runs. With swallowLastError its exception is only
        // logged; otherwise it reaches the caller.
        if (swallowLastError)
            try {queryFunction.run();} catch(Exception e) {handleException(e);}
        else
            queryFunction.run();
    }

    static void handleException(Exception e) {
        if (HQSdk.isDebug)
            e.printStackTrace();
    }

    /**
     * Goes through ld, so error text appears only when HQSdk.isDebug is set.
     */
    static void handleError(String e) {
        if (HQSdk.isDebug)
            ld(e);
    }

    static void sortEvents(List<SWEvent> swEvents) {
        Collections.sort(swEvents, swEventComparator);
    }

    /**
     * Builds the inside of a JSON object, without braces, mapping each key to an array. Keys are
     * quoted but values are appended raw, so each value must already be JSON text. For example, a
     * -> ["1", "\"x\""] yields "a":[1,"x"]. The deleteCharAt calls remove the trailing comma of
     * each array and of the last entry.
     */
    private static String getJsonFromMap(Map<String, List<String>> map) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            stringBuilder.append("\"").append(entry.getKey()).append("\":");
            stringBuilder.append("[");
            for (String v : entry.getValue())
                stringBuilder.append(v).append(",");
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            stringBuilder.append("],");
        }
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        return stringBuilder.toString();
    }

    /**
     * Wraps version, scheme_version, uuid and utc as quoted strings, plus the data object from
     * getJsonFromMap, into one JSON string. It encrypts that string and returns it as Base64
     * without line breaks, or returns null if cipher is null.
     */
    static String encrypt(String sdkVersion,
                          int schemeVersion,
                          String uuid,
                          Map<String, List<String>> eventsMap,
                          long utc,
                          Cipher cipher)
            throws BadPaddingException, IllegalBlockSizeException {
        if (cipher == null) {
            handleError("encrypt: cipher == null");
            return null;
        }
        byte[] cip;
        String unencoded = "{\"version\":\"" + sdkVersion + "\","
                + "\"scheme_version\":\"" + schemeVersion + "\","
                + "\"uuid\":\"" + uuid + "\","
                + "\"utc\":\"" + utc + "\","
                + "\"data\":{" + getJsonFromMap(eventsMap) + "}}";
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        byte[] unencoded_bb = unencoded.getBytes();
        // A Cipher carries internal state, so locking on the instance keeps concurrent callers
        // sharing it from interleaving doFinal.
        synchronized (cipher) {
            cip = cipher.doFinal(unencoded_bb);
        }
        if (cip == null) {
            handleError("encrypt: cip == null");
            return null;
        }
        return Base64.encodeToString(cip, Base64.NO_WRAP);
    }

    /**
     * Two hex digits make one byte. Odd-length input gets a leading zero, so "abc" becomes "0abc"
     * and gives {0x0a, 0xbc}. The cast keeps the low 8 bits, so "ff" becomes -1. Non-hex
     * characters throw NumberFormatException.
     */
    static byte[] fromHex(String s) {
        if (s.length() % 2 != 0) {
            s = "0" + s;
        }
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Shallow copy that skips null keys; nested objects and arrays keep their JSON types.
     */
    static Map<String, Object> toHashmap(JSONObject jsonObject) throws JSONException {
        final Map<String, Object> result = new HashMap<>();
        for (final Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            if (key != null)
                result.put(key, jsonObject.get(key));
        }
        return result;
    }

    static boolean isInClasspath(String className) {
        try {
            // Class.forName also initializes the class when it is found.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            if (HQSdk.isDebug)
                e.printStackTrace();
            return false;
        }
    }

    /**
     * A null or empty map is ignored. On a thread named "main" the work moves to the pool, because
     * the path below writes preferences with commit(). The check compares the thread name, not the
     * Looper.
     */
    static <T> void parseReferrer(final Context context, final Map<String, T> referrerMap, final String suffix) {
        if (referrerMap == null || referrerMap.isEmpty())
            return;
        if ("main".equals(Thread.currentThread().getName())) {
            bg(new Runnable() {
                @Override
                public void run() {
                    _parseReferrer(context, referrerMap, suffix);
                }
            });
        } else {
            _parseReferrer(context, referrerMap, suffix);
        }
    }

    private static <T> void _parseReferrer(final Context context, final Map<String, T> referrerMap, final String suffix) {
        if (referrerMap == null) return;
        // Relies on the map's toString giving "{k=v, k=v}": ", " becomes "&" and the braces are
        // stripped, so {a=1, b=2} becomes "a=1&b=2". A value that itself contains ", " is split as
        // well.
        String referrer = referrerMap.toString().replace(", ", "&");
        Utils.parseReferrer(context, referrer.substring(1, referrer.length()-1), suffix);
    }

    /**
     * String form, with the same empty-input and main-thread handling as the map form.
     */
    static void parseReferrer(final Context context, final String referrer, final String suffix) {
        if (referrer == null || referrer.isEmpty())
            return;
        if ("main".equals(Thread.currentThread().getName())) {
            bg(new Runnable() {
                @Override
                public void run() {
                    _parseReferrer(context, referrer, suffix);
                }
            });
        } else {
            _parseReferrer(context, referrer, suffix);
        }
    }

    /**
     * The event name is "referrer"+suffix, and the same tag keys the doIfDiffer record. Delivering
     * the same referrer string again logs nothing; a new string logs once.
     */
    private static void _parseReferrer(final Context context, final String referrer, String suffix) {
        if (referrer == null || referrer.isEmpty())
            return;
        final String tag = "referrer" + suffix;
        doIfDiffer(context, tag, referrer, new Runnable() {
            @Override
            public void run() {
                Map<String, Object> parameters = referrerStringToMap(referrer);
                // The logged parameters get the current time in epoch milliseconds under "utc".
                parameters.put("utc", System.currentTimeMillis());
                HQSdk.logEvent(tag, parameters);
            }
        });
    }

    /**
     * Splits on "&" and then on "="; only pieces with exactly one "=" are kept, so "a=1&b&c=x=y"
     * gives {a=1}. Values are not URL-decoded, and a repeated key keeps its last value.
     */
    private static Map<String, Object> referrerStringToMap(String referrer) {
        HashMap<String, Object> parsedReferrer = new HashMap<String, Object>();
        String[] allReferrerParameters = referrer.split("&");
        for (String param : allReferrerParameters) {
            String[] chunks = param.split("=");
            if (chunks.length == 2)
                parsedReferrer.put(chunks[0], chunks[1]);
        }
        return parsedReferrer;
    }

    /**
     * Copies twelve fixed keys from jsonObject into a new map and ignores all other keys. It skips
     * keys that are absent, null or equal to the "bnc_no_value" sentinel. A null jsonObject gives
     * an empty map.
     */
    static Map<String, Object> jsonObjectToMap(JSONObject jsonObject) throws Exception {
        Map<String, Object> bncParamsMap = new HashMap<>();
        Object appLink = jsonObjectGetValue(jsonObject, "appLink");
        Object deviceFingerPrintID = jsonObjectGetValue(jsonObject, "deviceFingerPrintID");
        Object externalIntentExtra = jsonObjectGetValue(jsonObject, "externalIntentExtra");
        Object externalIntentUri = jsonObjectGetValue(jsonObject, "externalIntentUri");
        Object googlePlayReferrer = jsonObjectGetValue(jsonObject, "googlePlayReferrer");
        Object googleSearchInstallIdentifier = jsonObjectGetValue(jsonObject, "googleSearchInstallIdentifier");
        Object identity = jsonObjectGetValue(jsonObject, "identity");
        Object installParams = jsonObjectGetValue(jsonObject, "installParams");
        Object installReferrerParams = jsonObjectGetValue(jsonObject, "installReferrerParams");
        Object linkClickID = jsonObjectGetValue(jsonObject, "linkClickID");
        Object linkClickIdentifier = jsonObjectGetValue(jsonObject, "linkClickIdentifier");
        Object userURL = jsonObjectGetValue(jsonObject, "userURL");

        if (isOk(appLink))
            bncParamsMap.put("appLink", appLink);
        if (isOk(deviceFingerPrintID))
            bncParamsMap.put("deviceFingerPrintID", deviceFingerPrintID);
        if (isOk(externalIntentExtra))
            bncParamsMap.put("externalIntentExtra", externalIntentExtra);
        if (isOk(externalIntentUri))
            bncParamsMap.put("externalIntentUri", externalIntentUri);
        if (isOk(googlePlayReferrer))
            bncParamsMap.put("googlePlayReferrer", googlePlayReferrer);
        if (isOk(googleSearchInstallIdentifier))
            bncParamsMap.put("googleSearchInstallIdentifier", googleSearchInstallIdentifier);
        if (isOk(identity))
            bncParamsMap.put("identity", identity);
        if (isOk(installParams))
            bncParamsMap.put("installParams", installParams);
        if (isOk(installReferrerParams))
            bncParamsMap.put("installReferrerParams", installReferrerParams);
        if (isOk(linkClickID))
            bncParamsMap.put("linkClickID", linkClickID);
        if (isOk(linkClickIdentifier))
            bncParamsMap.put("linkClickIdentifier", linkClickIdentifier);
        if (isOk(userURL))
            bncParamsMap.put("userURL", userURL);

        return bncParamsMap;
    }

    private static boolean isOk(Object obj) {
        // The sentinel check matches only a String value equal to "bnc_no_value".
        return obj != null && !"bnc_no_value".equals(obj);
    }

    /**
     * Returns null for a null object, a missing key or a failed get, so callers only need a null
     * check.
     */
    private static Object jsonObjectGetValue(JSONObject jsonObject, String key) {
        if (jsonObject == null)
            return null;
        if (jsonObject.has(key))
            try {
                return jsonObject.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return null;
    }
}
