/*
 * Binder contract through which the network service calls back into client activities about device
 * changes, events and event warnings. Stub is the receiving side: it reads each incoming
 * transaction and calls the matching abstract method, which a client implements. Proxy is the
 * sending side for a binder in another process: it writes the same arguments in the same order and
 * calls transact. asInterface hands out the local Stub when the binder lives in the caller's
 * process and a Proxy otherwise. The transaction codes, descriptor and argument order must match
 * on both sides.
 */
package hu.kz.domremote2.views;

public interface IClientNotification extends android.os.IInterface {

    void notifyDeviceChanged(String deviceid) throws android.os.RemoteException;

    void notifyEvent(int eventid) throws android.os.RemoteException;

    void notifyEventWarning(int eventid, String msg) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements IClientNotification {
        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION; changing or reordering them breaks
         * calls between Proxy and Stub built from different code.
         */
        static final int TRANSACTION_notifyDeviceChanged = android.os.IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_notifyEvent = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_notifyEventWarning = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
        /**
         * Written as the interface token by Proxy, checked by enforceInterface in onTransact, and
         * used as the key for queryLocalInterface.
         */
        private static final String DESCRIPTOR = "hu.kz.domremote2.views.IClientNotification";

        public Stub() {
            // Attaching the interface lets queryLocalInterface return this object to callers in
            // the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder that is local and of this type is returned directly,
         * so calls skip parcelling; any other binder is wrapped in a Proxy.
         */
        public static IClientNotification asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IClientNotification))) {
                return ((IClientNotification) iin);
            }

            return new Proxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the interface token, reads arguments in the order Proxy wrote them,
         * calls the implementation and writes an empty no-exception reply. For notifyEventWarning
         * the int is read before the string.
         */
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the binder framework's descriptor query with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_notifyDeviceChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    notifyDeviceChanged(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_notifyEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    notifyEvent(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_notifyEventWarning: {
                    data.enforceInterface(DESCRIPTOR);
                    notifyEventWarning(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IClientNotification {
            /**
             * Remote binder that every call is forwarded to; asBinder returns it rather than the
             * proxy.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void notifyDeviceChanged(String deviceid) throws android.os.RemoteException {
                // Parcels come from the shared pool and are recycled in finally, even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceid);
                    // Flags 0 makes a blocking call that waits for the reply; readException then
                    // rethrows any exception the receiving side reported.
                    mRemote.transact(Stub.TRANSACTION_notifyDeviceChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void notifyEvent(int eventid) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(eventid);
                    mRemote.transact(Stub.TRANSACTION_notifyEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void notifyEventWarning(int eventid, String msg) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The int is written before the string, the order in which Stub reads them.
                    _data.writeInt(eventid);
                    _data.writeString(msg);
                    mRemote.transact(Stub.TRANSACTION_notifyEventWarning, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

}
