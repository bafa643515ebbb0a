/*
 * Stand-in for Tenjin's TenjinSDK, which no package registry serves. It holds only what
 * TenjinManager calls: getInstance(context, apiKey) and getParams(). Like Tenjin, it gives each
 * install a reference id, made once and kept in Tenjin's preferences file.
 */
package com.tenjin.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.UUID;

public final class TenjinSDK {

    private static final String PREFERENCES = "tenjinInstallPreferences";
    private static final String REFERENCE_ID = "tenjinReferenceId";

    private static TenjinSDK instance;

    private final SharedPreferences preferences;
    private final String apiKey;

    private TenjinSDK(Context context, String apiKey) {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.apiKey = apiKey;
    }

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        if (instance == null) {
            instance = new TenjinSDK(context, apiKey);
        }
        return instance;
    }

    /** The parameters Tenjin sends with its requests. */
    HashMap<String, Object> getParams() {
        String referenceId = preferences.getString(REFERENCE_ID, null);
        if (referenceId == null) {
            referenceId = UUID.randomUUID().toString();
            preferences.edit().putString(REFERENCE_ID, referenceId).commit();
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("api_key", apiKey);
        params.put("tenjin_reference_id", referenceId);
        return params;
    }
}
