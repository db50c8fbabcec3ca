/*
 * Defines a Binder contract for sending a string, reading two boolean states, connecting with a
 * ping flag, reloading settings, and adding or removing callback binders either for one service or
 * for all of them, together with the Stub and Proxy pair that marshals these calls.
 * Stub.asInterface returns the local object or a Proxy. Each Proxy method writes the token and its
 * arguments, makes a blocking transact with its code and reads the reply, and Stub.onTransact
 * decodes the same layout and calls the abstract methods of a concrete subclass. Booleans cross as
 * ints, 1 for true and 0 for false.
 */
package hu.kz.domremote2.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServiceMethods extends IInterface {
     /**
      * sends some data to the server
      * @param data
      * @return true if data was send successful, false else
      */
     public boolean sendData(String data) throws RemoteException;
     /**
      * check the connection status
      * @return boolean connected
      */
     public boolean isConnected() throws RemoteException;
     /*
      * checks if the user was logged in or not
      */
     public boolean isLoggedIn() throws RemoteException;
     /**
      * tries to connect to the server with the actual parameters
      * @param ping - send PING after a successful connect
      * @return connection status
      */
     public boolean connect(boolean ping) throws RemoteException;
     /**
      * refresh the variables from the preferences default values
      */
     public void refreshAppinfo() throws RemoteException;
     /**
      * adds a callback object to the receivers
      */

     public void addNotificationRequester(IBinder ba) throws RemoteException;
     /**
      * removes a callback object from the receivers
      */

     public void removeNotificationRequester(IBinder ba) throws RemoteException;
     /**
      * adds a callback object to all service 
      */

     public void addAllNotificationRequester(IBinder ba) throws RemoteException;
     /**
      * removes a callback object from all service
      */
     public void removeAllNotificationRequester(IBinder ba) throws RemoteException;

     public abstract static class Stub extends Binder implements IServiceMethods { 
          /**
           * Token checked by enforceInterface on every call. It differs from the one in
           * IProxyMethods, which is what keeps the overlapping TRANSACTION_ names of the two
           * interfaces apart.
           */
          private static final String DESCRIPTOR = "hu.kz.domremote2.services.IServiceMethods";
          /** Construct the stub at attach it to the interface. */
          public Stub()
          {
                  // Registers this object under DESCRIPTOR so that queryLocalInterface in
                  // asInterface can find it and callers in the same process skip marshalling.
                  this.attachInterface(this, DESCRIPTOR);
          }

          /**
           * Cast an IBinder object into an hu.kz.domremote2.services.IServiceMethods interface,
           * generating a proxy if needed.
           */
          public static IServiceMethods asInterface(IBinder obj)
          {
                  // A null binder gives a null result, which callers must check before use.
                  if ((obj == null)) {
                          return null;
                  }
                  // A binder for some other interface still gets wrapped in a Proxy here; the
                  // mismatch only shows on the first call, when the receiving side's
                  // enforceInterface rejects the token.
                  IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                  if (((iin != null) && (iin instanceof IServiceMethods))) {
                          return ((IServiceMethods)iin);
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
          private static class Proxy implements IServiceMethods
          {
                  /**
                   * Binder that every Proxy call is sent through; it is set once in the
                   * constructor and is what asBinder returns.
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
                   * The request holds the token and then the string; the reply holds an exception
                   * header and then an int, and any non-zero value reads as true, matching the 1
                   * or 0 that the stub writes.
                   */
                  public boolean sendData(String data) throws RemoteException
                  {
                          android.os.Parcel localParcelForWrite = android.os.Parcel.obtain();
                          android.os.Parcel localParcelForRead = android.os.Parcel.obtain();
                          try
                          {
                                  localParcelForWrite.writeInterfaceToken(IServiceMethods.Stub.DESCRIPTOR);
                                  localParcelForWrite.writeString(data);
                                  // Flags 0 make this a blocking two-way call, so the caller waits
                                  // for the service's reply.
                                  mRemote.transact(Stub.TRANSACTION_sendData, localParcelForWrite, localParcelForRead, 0);
                                  // Reading the header first is required by the reply layout; an
                                  // exception raised on the service side is thrown again here.
                                  localParcelForRead.readException();
                                  return 0 != localParcelForRead.readInt();
                          }
                          finally
                          {
                        	  // Pooled parcels go back in finally, so a throwing transact or
                        	  // readException does not keep them.
                        	  localParcelForRead.recycle();
                        	  localParcelForWrite.recycle();
                          }
                  }
                  /**
                   * The request holds only the interface token, because the method takes no
                   * arguments.
                   */
                  public boolean isConnected() throws RemoteException
                  {
                          android.os.Parcel localParcelForWrite = android.os.Parcel.obtain();
                          android.os.Parcel localParcelForRead = android.os.Parcel.obtain();
                          try
                          {
                                  localParcelForWrite.writeInterfaceToken(IServiceMethods.Stub.DESCRIPTOR);
                                  mRemote.transact(Stub.TRANSACTION_isConnected, localParcelForWrite, localParcelForRead, 0);
                                  localParcelForRead.readException();
                                  return 0 != localParcelForRead.readInt();
                          }
                          finally
                          {
                        	  localParcelForRead.recycle();
                        	  localParcelForWrite.recycle();
                          }
                  }
                  
                  /**
                   * Same layout as isConnected; only the transaction code tells the two calls
                   * apart.
                   */
                  public boolean isLoggedIn() throws RemoteException
                  {
                          android.os.Parcel localParcelForWrite = android.os.Parcel.obtain();
                          android.os.Parcel localParcelForRead = android.os.Parcel.obtain();
                          try
                          {
                                  localParcelForWrite.writeInterfaceToken(IServiceMethods.Stub.DESCRIPTOR);
                                  mRemote.transact(Stub.TRANSACTION_isLoggedIn, localParcelForWrite, localParcelForRead, 0);
                                  localParcelForRead.readException();
                                  return 0 != localParcelForRead.readInt();
                          }
                          finally
                          {
                        	  localParcelForRead.recycle();
                        	  localParcelForWrite.recycle();
                          }
                  }
                  
                  public boolean connect(boolean ping) throws RemoteException
                  {
                          android.os.Parcel localParcelForWrite = android.os.Parcel.obtain();
                          android.os.Parcel localParcelForRead = android.os.Parcel.obtain();
                          try
                          {
                                  localParcelForWrite.writeInterfaceToken(IServiceMethods.Stub.DESCRIPTOR);
                                  // Parcel has no single boolean field here, so true is sent as 1
                                  // and false as 0.
                                  localParcelForWrite.writeInt((ping==true) ? 1 : 0 );
                                  mRemote.transact(Stub.TRANSACTION_connect, localParcelForWrite, localParcelForRead, 0);
                                  localParcelForRead.readException();
                                  return 0 != localParcelForRead.readInt();
                          }
                          finally
                          {
                        	  localParcelForRead.recycle();
                        	  localParcelForWrite.recycle();
                          }
                  }
                  /**
                   * No value is read after readException, matching the stub case, which writes
                   * only the no-exception header.
                   */
                  public void refreshAppinfo() throws RemoteException
                  {
                          Parcel localParcelForWrite = Parcel.obtain();
                          Parcel localParcelForRead = Parcel.obtain();
                          try
                          {
                                  localParcelForWrite.writeInterfaceToken(IServiceMethods.Stub.DESCRIPTOR);
                                  mRemote.transact(Stub.TRANSACTION_refreshAppinfo, localParcelForWrite, localParcelForRead, 0);
                                  localParcelForRead.readException();
                          }
                          finally
                          {
                        	  localParcelForRead.recycle();
                        	  localParcelForWrite.recycle();
                          }
                  }
                  /**
                   * Sends the callback binder reference itself; the service receives a handle to
                   * the same object, or null when ba is null.
                   */
                  public void addNotificationRequester(IBinder ba) throws RemoteException
                  {
                          Parcel localParcelForWrite = Parcel.obtain();
                          Parcel localParcelForRead = Parcel.obtain();
                          try
                          {
                                  localParcelForWrite.writeInterfaceToken(Stub.DESCRIPTOR);
                                  localParcelForWrite.writeStrongBinder(ba);
                                  mRemote.transact(Stub.TRANSACTION_addNotificationRequester, localParcelForWrite, localParcelForRead, 0);
                                  localParcelForRead.readException();
                          }
                          finally
                          {
                        	  localParcelForRead.recycle();
                        	  localParcelForWrite.recycle();
                          }
                  }
                  
                  public void removeNotificationRequester(IBinder ba) throws RemoteException
                  {
                          Parcel localParcelForWrite = Parcel.obtain();
                          Parcel localParcelForRead = Parcel.obtain();
                          try
                          {
                                  localParcelForWrite.writeInterfaceToken(Stub.DESCRIPTOR);
                                  localParcelForWrite.writeStrongBinder(ba);
                                  mRemote.transact(Stub.TRANSACTION_removeNotificationRequester, localParcelForWrite, localParcelForRead, 0);
                                  localParcelForRead.readException();
                          }
                          finally
                          {
                        	  localParcelForRead.recycle();
                        	  localParcelForWrite.recycle();
                          }
                  }
                  
                  /**
                   * The layout matches addNotificationRequester byte for byte, so the service can
                   * only tell the two calls apart by the transaction code.
                   */
                  public void addAllNotificationRequester(IBinder ba) throws RemoteException
                  {
                          Parcel localParcelForWrite = Parcel.obtain();
                          Parcel localParcelForRead = Parcel.obtain();
                          try
                          {
                                  localParcelForWrite.writeInterfaceToken(Stub.DESCRIPTOR);
                                  localParcelForWrite.writeStrongBinder(ba);
                                  mRemote.transact(Stub.TRANSACTION_addAllNotificationRequester, localParcelForWrite, localParcelForRead, 0);
                                  localParcelForRead.readException();
                          }
                          finally
                          {
                        	  localParcelForRead.recycle();
                        	  localParcelForWrite.recycle();
                          }
                  }
                  /**
                   * Mirrors addAllNotificationRequester with its own code; the service-side
                   * subclass decides what removal means for a binder that was never added.
                   */
                  public void removeAllNotificationRequester(IBinder ba) throws RemoteException
                  {
                          Parcel localParcelForWrite = Parcel.obtain();
                          Parcel localParcelForRead = Parcel.obtain();
                          try
                          {
                                  localParcelForWrite.writeInterfaceToken(Stub.DESCRIPTOR);
                                  localParcelForWrite.writeStrongBinder(ba);
                                  mRemote.transact(Stub.TRANSACTION_removeAllNotificationRequester, localParcelForWrite, localParcelForRead, 0);
                                  localParcelForRead.readException();
                          }
                          finally
                          {
                        	  localParcelForRead.recycle();
                        	  localParcelForWrite.recycle();
                          }
                  }
          }
          /**
           * transaction codes of the methods
           */
          static final int TRANSACTION_sendData = (Binder.FIRST_CALL_TRANSACTION + 0);
          /**
           * Codes run from FIRST_CALL_TRANSACTION + 0 to + 8. addNotificationRequester is + 5 here
           * but + 2 in IProxyMethods, so a code only has meaning together with the token of its
           * own interface.
           */
          static final int TRANSACTION_isConnected = (Binder.FIRST_CALL_TRANSACTION + 1);
          static final int TRANSACTION_isLoggedIn = (Binder.FIRST_CALL_TRANSACTION + 2);
          static final int TRANSACTION_connect = (Binder.FIRST_CALL_TRANSACTION + 3);
          static final int TRANSACTION_refreshAppinfo = (Binder.FIRST_CALL_TRANSACTION + 4);
          static final int TRANSACTION_addNotificationRequester = (Binder.FIRST_CALL_TRANSACTION + 5);
          static final int TRANSACTION_removeNotificationRequester = (Binder.FIRST_CALL_TRANSACTION + 6);
          static final int TRANSACTION_addAllNotificationRequester = (Binder.FIRST_CALL_TRANSACTION + 7);
          static final int TRANSACTION_removeAllNotificationRequester = (Binder.FIRST_CALL_TRANSACTION + 8);
          /**
           * transact for calling remote or local function
           * We can get the function id by a number
           * Read the arguments from the input Parcel
           * Call the local function
           * Write the return values to the output Parcel
           */
          public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
          {
                  // Each case reads exactly what the matching Proxy method wrote, in the same
                  // order, and writes the no-exception header before any result.
                  switch (code)
                  {
	          			case TRANSACTION_sendData:
	          			{
	          					// Throws SecurityException when the leading token is not
	          					// DESCRIPTOR, before any argument is read.
	          					data.enforceInterface(Stub.DESCRIPTOR);
	          					// readString returns the string as written, including null, so the
	          					// subclass must handle a null argument.
	          					boolean result = sendData(data.readString());
	          					reply.writeNoException();
	          					// Encodes the result as 1 or 0, which the Proxy turns back into a
	          					// boolean by comparing with zero.
	          					reply.writeInt((result==true) ? 1 : 0 );
	          					return true;
	          			}
                  	 	case TRANSACTION_isConnected:
                  	 	{
                  	 			data.enforceInterface(Stub.DESCRIPTOR);
                  	 			// Nothing follows the token in this request, so no argument is
                  	 			// read.
                  	 			boolean result = isConnected();
                  	 			reply.writeNoException();
                  	 			reply.writeInt((result==true) ? 1 : 0 );
                  	 			return true;
                  	 	}
                  	 	case TRANSACTION_isLoggedIn:
                  	 	{
                  	 			data.enforceInterface(Stub.DESCRIPTOR);
                  	 			boolean result = isLoggedIn();
                  	 			reply.writeNoException();
                  	 			reply.writeInt((result==true) ? 1 : 0 );
                  	 			return true;
                  	 	}
                  	 	case TRANSACTION_connect:
                  	 	{
                  	 			data.enforceInterface(Stub.DESCRIPTOR);
                  	 			// Any non-zero int is taken as true, so values other than 1 from
                  	 			// older writers still ask for the PING.
                  	 			boolean result = connect((0!= data.readInt()));
            		 			reply.writeNoException();
            		 			reply.writeInt((result==true) ? 1 : 0 );
	          					return true;
                  	 	}
                  	 	// Case order in the switch does not matter; this case answers the
                  	 	// descriptor query without a token check, because that request carries
                  	 	// none.
                  	 	case INTERFACE_TRANSACTION:
                  	 	{
                           		reply.writeString(Stub.DESCRIPTOR);
                            	return true;
                        }
                  	 	case TRANSACTION_refreshAppinfo:
                  	 	{
            		 			data.enforceInterface(Stub.DESCRIPTOR);
            		 			// No value is written after the header, which matches the Proxy
            		 			// reading nothing further.
            		 			refreshAppinfo();
            		 			reply.writeNoException();
            		 			return true;
                  	 	}
                  	 	case TRANSACTION_addNotificationRequester:
                  	 	{
            		 			data.enforceInterface(Stub.DESCRIPTOR);
                                // readStrongBinder gives the caller's callback binder, or a proxy
                                // to it when the call came from another process.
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
                  	 	case TRANSACTION_addAllNotificationRequester:
                  	 	{
            		 			data.enforceInterface(Stub.DESCRIPTOR);
                                // The binder is read the same way as in the single-service case;
                                // only the method that gets called differs.
                                addAllNotificationRequester(data.readStrongBinder());
            		 			reply.writeNoException();
                                return true;
                        }
                  	 	case TRANSACTION_removeAllNotificationRequester:
                  	 	{
            		 			data.enforceInterface(Stub.DESCRIPTOR);
                                // Reads the binder the same way as the add cases, so a binder
                                // handed to removeAllNotificationRequester arrives as the same
                                // kind of object that was added.
                                removeAllNotificationRequester(data.readStrongBinder());
            		 			reply.writeNoException();
                                return true;
                        }
                  }
                  // Codes that match no case go to Binder.onTransact, which handles framework
                  // codes and returns false for unknown ones.
                  return super.onTransact(code, data, reply, flags);
          }
     }


}
