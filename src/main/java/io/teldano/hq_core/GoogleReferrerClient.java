package io.teldano.hq_core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.LinkedBlockingQueue;

final class GoogleReferrerClient {
	/**
	 * Gets the referrer at the call of this method.
	 * <p>
	 * The method will use the provided context to start a connection with the Google Play Store referrer service and
	 * returns the referrer from the callback. This will be the referrer as it was at the time this method is called.
	 * <p>
	 * The method must <strong>not</strong> be called from the main thread and will throw an IllegalStateException if it is.
	 * <p>
	 * Any exceptions thrown when connecting to the Google Play Store referrer service will be thrown to the caller.
	 * <p>
	 * If the Google Play Store referrer service cannot be bound getReferrer will return <code>null</code>.
	 *
	 * @param context - The context required to connect to the Google Play Store referrer service
	 * @return raw referrer
	 * @throws IllegalStateException if this method is called from the main/UI thread
	 * @throws Exception if anything goes wrong while connecting to the Google Play Store referrer service
	 */
	static String getReferrer(Context context) throws Exception {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Cannot be called from the main thread");
		}
		GoogleReferrerConnection connection = new GoogleReferrerConnection();
		Intent intent = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE");
		intent.setPackage("com.android.vending");
		try {
			boolean bind = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
			if (!bind) {
				return null;
			}
			else {
				GoogleReferrerInterface referrerInterface = new GoogleReferrerInterface(connection.getBinder());
				return referrerInterface.getReferrer(context.getPackageName());
			}
		}
		finally {
			context.unbindService(connection);
		}
	}


	private static final class GoogleReferrerInterface implements IInterface {

		private IBinder binder;

		GoogleReferrerInterface(IBinder pBinder) {
			binder = pBinder;
		}

		@Override
		public IBinder asBinder() {
			return binder;
		}

		String getReferrer(String packageName) throws RemoteException {
			Parcel data = null;
			Parcel reply = null;
			try {
				Bundle params = new Bundle();
				params.putString("package_name", packageName);
				data = Parcel.obtain();
				reply = Parcel.obtain();
				data.writeInterfaceToken("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
				data.writeInt(1);
				params.writeToParcel(data, 0);
				binder.transact(1, data, reply, 0);
				reply.readException();
				reply.readInt();
				Bundle result = Bundle.CREATOR.createFromParcel(reply);
				return (result == null ? null : result.getString("install_referrer"));
			}
			finally {
				if (reply != null) {
					reply.recycle();
				}
				if (data != null) {
					data.recycle();
				}
			}
		}
	}

	private static final class GoogleReferrerConnection implements ServiceConnection {

		private final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<>(1);
		boolean retrieved = false;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				queue.put(service);
			} catch (InterruptedException localInterruptedException) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		IBinder getBinder() throws InterruptedException {
			if (retrieved) {
				throw new IllegalStateException();
			}
			retrieved = true;
			return queue.take();
		}
	}

}
