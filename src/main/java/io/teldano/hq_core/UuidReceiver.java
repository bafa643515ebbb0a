/*
 * Shares the SDK uuid between apps by broadcast. A "UID_REQUEST" is answered with the uuid stored
 * in the SDK preferences, addressed to the package named in its CALLER_PACKAGE_NAME_KEY extra. A
 * "UID_RESPONSE" stores the received uuid through HQSdk.saveUuid. Intents without an action, and
 * other actions, are ignored.
 */
package io.teldano.hq_core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class UuidReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null)
            return;
        if (intent.getAction() == null)
            return;
        switch(intent.getAction()) {
            case "UID_REQUEST":
                SharedPreferences sharedPreferences = Utils.getSP(context.getApplicationContext());
                if (sharedPreferences == null) {
                    Utils.handleError("UID_REQUEST: sp == null");
                    return;
                }
                String uuid = sharedPreferences.getString("SWSDK_UUID", null);
                Utils.ld("Sending uuid: " + uuid);
                // If no uuid has been stored yet, no response is sent.
                if (uuid == null)
                    return;
                Intent broadcastIntent = new Intent("UID_RESPONSE");
                // setPackage limits delivery to the requesting app, and the reply carries this
                // app's package so the requester can tell where it came from.
                broadcastIntent.setPackage(intent.getStringExtra("CALLER_PACKAGE_NAME_KEY"));
                broadcastIntent.putExtra("CALLER_PACKAGE_NAME_KEY", context.getPackageName());
                broadcastIntent.putExtra("UID_KEY", uuid);
                // Lets the reply reach the requester even if that app has never been started or
                // was force-stopped.
                broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                context.getApplicationContext().sendBroadcast(broadcastIntent);
                break;
            case "UID_RESPONSE":
                String receivedUuid = intent.getStringExtra("UID_KEY");
                Utils.ld("Received uuid: " + receivedUuid);
                // A response without a uuid extra changes nothing.
                if (receivedUuid == null)
                    return;
                HQSdk.saveUuid(context.getApplicationContext(), receivedUuid);
                break;
        }
    }
}
