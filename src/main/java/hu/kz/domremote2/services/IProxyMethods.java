/*
 * Defines a Binder contract for fetching a service's connection list and integer status, and for
 * adding or removing callback binders, together with the Stub and Proxy pair that carries these
 * calls between processes. A caller passes an IBinder to Stub.asInterface and gets back either the
 * local Stub subclass or a Proxy. Each Proxy method writes the interface token and its arguments
 * into a Parcel, makes a blocking transact with its TRANSACTION_ code, and reads the reply.
 * Stub.onTransact reads the same layout, calls the abstract method that a concrete subclass
 * implements, and writes the result, so write order and read order must stay in step for every
 * code.
 */
package hu.kz.domremote2.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IProxyMethods extends IInterface {
     /**
      * returns with the connections of the given service
      * @param servicename
      * @return list of the connections
      */
     public List getConnections(String servicename) throws RemoteException;

     /**
      * returns with the connection status of the given service as int
      * @param servicename
      * @return connection status
      */
     public int getConnectionStatus(String servicename) throws RemoteException;
     /**
      * adds a callback object to the receivers
      */
     public void addNotificationRequester(IBinder ba) throws RemoteException;
     /**
      * removes a callback object from the receivers
      */
     public void removeNotificationRequester(IBinder ba) throws RemoteException;
     
     /**
      * abstract inner class to inherit in a Proxy class
      * Implement this class
      */
     public abstract static class Stub extends Binder implements IProxyMethods { 
          /**
           * Token written at the start of every request and checked by enforceInterface on the
           * receiving side; the proxy and the stub must use the identical string, or the call
           * fails with a SecurityException.
           */
          private static final String DESCRIPTOR = "hu.kz.domremote2.services.IProxyMethods";
          
          /** Construct the stub at attach it to the interface. */
          public Stub()
          {
                  // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
                  // a caller in the same process gets this object directly and no Parcel round
                  // trip takes place.
                  this.attachInterface(this, DESCRIPTOR);
          }

          /**
           * Cast an IBinder object into an hu.kz.domremote2.services.IProxyMethods interface,
           * generating a proxy if needed.
           */
          public static IProxyMethods asInterface(IBinder obj)
          {
                  // A null binder gives a null result, so callers must check the return value
                  // before use.
                  if ((obj == null)) {
                          return null;
                  }
                  // This returns the Stub itself only when the binder belongs to this process; for
                  // a remote binder it returns null and a Proxy is built instead.
                  IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                  if (((iin != null) && (iin instanceof IProxyMethods))) {
                          return ((IProxyMethods)iin);
                  }
                  return new Proxy(obj);
          }

          /** Returns the native binder object. This is either a proxy (if running within a client process) or this object itself. */
          @Override
          public IBinder asBinder() {
                  return this;
          }
          /**
           * Provides the proxy for the remote calling
           */
          private static class Proxy implements IProxyMethods
          {
                  /**
                   * Binder that every call of this Proxy is sent through; it is set once in the
                   * constructor and is also what asBinder hands back.
                   */
                  private IBinder mRemote;

                  Proxy(IBinder remote)
                  { 
                          this.mRemote = remote;
                  }
                  public IBinder asBinder()
                  { 
                          return mRemote;
                  }

                  public String getInterfaceDescriptor()
                  {
                          return Stub.DESCRIPTOR;
                  }
                  /**
                   * The reply holds an exception header followed by the list that the service
                   * wrote with writeList. readArrayList uses the Proxy's class loader to rebuild
                   * Parcelable or Serializable elements, and a null list written by the service
                   * comes back as null.
                   */
                  public List getConnections(String servicename) throws RemoteException
                  {
                          Parcel localParcelForWrite = Parcel.obtain();
                          Parcel localParcelForRead = Parcel.obtain();
                          try
                          {
                        	        localParcelForWrite.writeInterfaceToken(IProxyMethods.Stub.DESCRIPTOR);
                        	        localParcelForWrite.writeString(servicename);
                                  // Flags 0 make this a two-way call: the thread blocks until the
                                  // service's onTransact has returned and filled the reply parcel.
                                  mRemote.transact(Stub.TRANSACTION_getConnections, localParcelForWrite, localParcelForRead, 0);
                                  // This must come before any result is read, because the header
                                  // sits first in the reply; an exception reported by the service
                                  // is thrown again here in the caller.
                                  localParcelForRead.readException();
                                  ClassLoader cl=this.getClass().getClassLoader();
                                  List list = localParcelForRead.readArrayList(cl);
                                  return list;
                          }
                          finally
                          {
                        	  // Both parcels come from a shared pool and are handed back in
                        	  // finally, so they are returned even when transact or readException
                        	  // throws.
                        	  localParcelForRead.recycle();
                        	  localParcelForWrite.recycle();
                          }
                  }
                  public int getConnectionStatus(String servicename) throws RemoteException
                  {
                          Parcel localParcelForWrite = Parcel.obtain();
                          Parcel localParcelForRead = Parcel.obtain();
                          try
                          {
                                  localParcelForWrite.writeInterfaceToken(IProxyMethods.Stub.DESCRIPTOR);
                                  localParcelForWrite.writeString(servicename);
                                  mRemote.transact(Stub.TRANSACTION_getConnectionStatus, localParcelForWrite, localParcelForRead, 0);
                                  localParcelForRead.readException();
                                  return localParcelForRead.readInt();
                          }
                          finally
                          {
                        	  localParcelForRead.recycle();
                        	  localParcelForWrite.recycle();
                          }
                  }
                  /**
                   * sending a callback object to the services
                   */
                  public void addNotificationRequester(IBinder ba) throws RemoteException {
                          Parcel localParcelForWrite = Parcel.obtain();
                          Parcel localParcelForRead = Parcel.obtain();
                          try {
                                  localParcelForWrite.writeInterfaceToken(Stub.DESCRIPTOR);
                                  // The binder reference itself is sent, not a copy of any data,
                                  // so the service receives a handle to the caller's object; a
                                  // null ba is written as a null binder.
                                  localParcelForWrite.writeStrongBinder(ba);
                                  mRemote.transact(Stub.TRANSACTION_addNotificationRequester, localParcelForWrite, localParcelForRead, 0);
                                  localParcelForRead.readException();
                          } finally {
                        	  localParcelForRead.recycle();
                        	  localParcelForWrite.recycle();
                          }
                  }
                  
                  public void removeNotificationRequester(IBinder ba) throws RemoteException {
                          Parcel localParcelForWrite = Parcel.obtain();
                          Parcel localParcelForRead = Parcel.obtain();
                          try {
                                  localParcelForWrite.writeInterfaceToken(Stub.DESCRIPTOR);
                                  localParcelForWrite.writeStrongBinder(ba);
                                  mRemote.transact(Stub.TRANSACTION_removeNotificationRequester, localParcelForWrite, localParcelForRead, 0);
                                  localParcelForRead.readException();
                          } finally {
                        	  localParcelForRead.recycle();
                        	  localParcelForWrite.recycle();
                          }
                  }

          }
          /**
           * transaction codes of the methods
           */
          static final int TRANSACTION_getConnections = (Binder.FIRST_CALL_TRANSACTION + 0);
          /**
           * Codes are offsets from FIRST_CALL_TRANSACTION, for example getConnectionStatus is
           * FIRST_CALL_TRANSACTION + 1; both sides must be built with the same numbering, since a
           * renumbered code lands in a different case of onTransact.
           */
          static final int TRANSACTION_getConnectionStatus = (Binder.FIRST_CALL_TRANSACTION + 1);
          static final int TRANSACTION_addNotificationRequester = (Binder.FIRST_CALL_TRANSACTION + 2);
          static final int TRANSACTION_removeNotificationRequester = (Binder.FIRST_CALL_TRANSACTION + 3);
          /**
           * transact for calling remote or local function
           * We can get the function id by a number
           * Read the arguments from the input Parcel
           * Call the local function
           * Write the return values to the output Parcel
           */
          public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
          {
                  // Each case reads arguments in the order that the matching Proxy method wrote
                  // them, then writes writeNoException before any result so that the Proxy's
                  // readException finds the header first.
                  switch (code)
                  {
	          			case TRANSACTION_getConnections:
	          			{
	          					// This consumes the token and throws SecurityException if it
	          					// differs from DESCRIPTOR, so a request meant for another
	          					// interface never reaches getConnections.
	          					data.enforceInterface(Stub.DESCRIPTOR);
	          					List list = getConnections(data.readString());
	          					reply.writeNoException();
	          					// writeList accepts only element types that Parcel can write, such
	          					// as strings, boxed primitives and Parcelables; an element of any
	          					// other type throws at this point.
	          					reply.writeList(list);
	          					return true;
	          			}
                  	 	case TRANSACTION_getConnectionStatus:
                  	 	{
                  	 			data.enforceInterface(Stub.DESCRIPTOR);
                  	 			int result = getConnectionStatus(data.readString());
                  	 			reply.writeNoException();
                  	 			reply.writeInt(result);
                  	 			return true;
                  	 	}
                  	 	case TRANSACTION_addNotificationRequester:
                  	 	{
            		 			data.enforceInterface(Stub.DESCRIPTOR);
                                // readStrongBinder returns the caller's callback binder, or a
                                // proxy to it when the call came from another process, and the
                                // subclass receives that object.
                                addNotificationRequester(data.readStrongBinder());
            		 			reply.writeNoException();
                                return true;
                        }
                  	 	case TRANSACTION_removeNotificationRequester:
                  	 	{
            		 			data.enforceInterface(Stub.DESCRIPTOR);
                                removeNotificationRequester(data.readStrongBinder());
            		 			reply.writeNoException();
                                return true;
                        }
                  	 	// Answers the framework's descriptor query without enforceInterface,
                  	 	// because that request carries no token.
                  	 	case INTERFACE_TRANSACTION:
                  	 	{
            		 			reply.writeString(Stub.DESCRIPTOR);
                                return true;
                        }
                  }
                  // Codes that match no case go to Binder.onTransact, which handles the
                  // framework's own codes and returns false for unknown ones.
                  return super.onTransact(code, data, reply, flags);
          }
     }


}
