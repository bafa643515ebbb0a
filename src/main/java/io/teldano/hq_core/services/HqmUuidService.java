/*
 * A bound Android service whose binder lets a connecting client fetch a UUID computed by HQSdk for
 * this application's context; every bind returns the same stub.
 */
package io.teldano.hq_core.services;

import sdk.internal.util.ExceptionLogger;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.teldano.hq_core.HQSdk;
import io.teldano.hq_core.IHqmUuid;

public class HqmUuidService extends Service {

    public HqmUuidService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mUuidStub;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public final IHqmUuid.Stub mUuidStub = new IHqmUuid.Stub() {

        @Override
        public String getUuid() {
            String uuid = null;
            // Any Throwable is logged and swallowed, so a remote caller receives null rather than
            // an exception.
            try {
                uuid = HQSdk.getUuid(getApplicationContext());
            } catch (Throwable t) {
                ExceptionLogger.log(t);
            }
            return uuid;
        }
    };
}
