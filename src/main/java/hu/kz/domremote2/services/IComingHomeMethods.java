/*
 * A Binder interface with one call, isComingHomeRunning, that lets a client ask the coming-home
 * service whether tracking is active. Stub is the service-side base: it answers the transaction by
 * calling the implementation and writing the boolean as an int. asInterface gives a caller the
 * local object when both sides share a process, or otherwise a Proxy that marshals the call
 * through transact.
 */
package hu.kz.domremote2.services;

public interface IComingHomeMethods extends android.os.IInterface {
	public boolean isComingHomeRunning() throws android.os.RemoteException;

	public abstract static class Stub extends android.os.Binder implements
			hu.kz.domremote2.services.IComingHomeMethods {
		private static final java.lang.String DESCRIPTOR = "hu.kz.domremote2.services.IComingHomeMethods";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IComingHomeMethods interface, generating a proxy if needed.
		 */
		public static hu.kz.domremote2.services.IComingHomeMethods asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A binder in the same process returns the Stub itself, so no parceling happens.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof hu.kz.domremote2.services.IComingHomeMethods))) {
				return ((hu.kz.domremote2.services.IComingHomeMethods) iin);
			}
			return new hu.kz.domremote2.services.IComingHomeMethods.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_isComingHomeRunning: {
				// Rejects parcels whose interface token differs from DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isComingHomeRunning();
				reply.writeNoException();
				// Booleans travel as 1 or 0, and the Proxy reads any nonzero value as true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements hu.kz.domremote2.services.IComingHomeMethods {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public boolean isComingHomeRunning() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					// The interface token has to come first, because onTransact checks it with
					// enforceInterface before running the call.
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isComingHomeRunning, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					// Both parcels come from a pool and are recycled even if transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

		}

		/**
		 * Transaction codes start at FIRST_CALL_TRANSACTION, and both sides must agree on this
		 * value.
		 */
		static final int TRANSACTION_isComingHomeRunning = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
	}
}
