package io.teldano.hq_core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

final class HqmUuidClient {
	/**
	 * Gets the UUID from another installed HQM SDK.
	 * <p>
	 * The method will use the provided context to start a connection with the HQM SDK uuid sharing service and
	 * returns the UUID from the callback.
	 * <p>
	 * The method must <strong>not</strong> be called from the main thread and will throw an IllegalStateException if it is.
	 * <p>
	 * Any exceptions thrown when connecting to the HQM SDK uuid sharing service will be thrown to the caller.
	 * <p>
	 * If the HQM SDK or service cannot be found, or no sharer returns a uuid, getUuid will return null.
	 *
	 * @param context - The context required to connect to the HQM SDK uuid sharing service
	 * @return uuid string
	 * @throws IllegalStateException if this method is called from the main/UI thread
	 * @throws Exception if anything goes wrong while connecting to the HQM SDK uuid service
	 */
	static String getUuid(Context context) throws Exception {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Cannot be called from the main thread");
		}
		final PackageManager pm = context.getPackageManager();
		final Intent uuidServiceIntent = new Intent("io.teldano.hq_sdk.uuid.GET_UUID");
		final List<ResolveInfo> resolveInfos = pm.queryIntentServices(uuidServiceIntent, 0);

		final String packageName = context.getPackageName();

		if (resolveInfos.isEmpty() || (resolveInfos.size() == 1 && packageName.equals(resolveInfos.get(0).serviceInfo.packageName))) {
			//no suitable HQM SDK installed in this system except ourselves
			return null;
		}

		for (ResolveInfo info: resolveInfos) {
			final HqmUuidSharerConnection connection = new HqmUuidSharerConnection();
			String sharerPackageName = info.serviceInfo.packageName;
			Intent sharerIntent = new Intent("io.teldano.hq_sdk.uuid.GET_UUID");
			sharerIntent.setPackage(sharerPackageName);
			try {
				boolean bind = context.bindService(sharerIntent, connection, Context.BIND_AUTO_CREATE);
				if (bind) {
					HqmUuidSharerInterface teldanoUuidInterface = new HqmUuidSharerInterface(connection.getBinder());
					String uuid = teldanoUuidInterface.getUuid();
					if (uuid != null && !uuid.isEmpty()) {
						return uuid;
					}
				}
			} finally {
				context.unbindService(connection);
			}
		}

		return null;
	}


	private static final class HqmUuidSharerInterface implements IInterface {

		private IBinder binder;

		HqmUuidSharerInterface(IBinder pBinder) {
			binder = pBinder;
		}

		@Override
		public IBinder asBinder() {
			return binder;
		}

		String getUuid() throws RemoteException {
			Parcel data = null;
			Parcel reply = null;
			try {
				data = Parcel.obtain();
				reply = Parcel.obtain();
				data.writeInterfaceToken(IHqmUuid.class.getCanonicalName());
				binder.transact(1, data, reply, 0);
				reply.readException();

				return reply.readString();
			} finally {
				if (reply != null) {
					reply.recycle();
				}
				if (data != null) {
					data.recycle();
				}
			}
		}
	}

	private static final class HqmUuidSharerConnection implements ServiceConnection {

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
