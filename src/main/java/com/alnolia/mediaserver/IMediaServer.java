/*
 * Binder interface through which clients reach the media server service: getTaskManager returns
 * the download task manager as a binder, and getHttpPort returns the port of the local HTTP
 * server. Stub is the service side. asInterface gives a client the local Stub itself when it is in
 * the same process, or a Proxy that marshals each call into a Parcel. Proxy and onTransact must
 * agree on the descriptor, the transaction codes, and the order in which values are written and
 * read.
 */
package com.alnolia.mediaserver;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.alnolia.mediaserver.download.ITaskManager;

public interface IMediaServer extends IInterface {

	public ITaskManager getTaskManager() throws RemoteException;
	
	public int getHttpPort() throws RemoteException;
	
	public abstract static class Stub extends Binder implements IMediaServer {
		
		public Stub() {
			// Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
			// it within the same process.
			attachInterface(this, DESCRIPTOR);
		}
		
		private static final String DESCRIPTOR = "com.alnolia.mediaserver.IMediaServer";
		
		/**
		 * Proxy sends these same constants, so the codes must change on both sides together.
		 */
		static final int TRANSACTION_get_taskmanager = IBinder.FIRST_CALL_TRANSACTION;
		
		static final int TRANSACTION_get_httpport = IBinder.FIRST_CALL_TRANSACTION + 1;
		
		public static IMediaServer asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			
            // In the same process this returns the Stub, and calls run directly without parceling;
            // otherwise obj is a remote binder and gets wrapped in a Proxy.
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            
            if ((iInterface != null) && (iInterface instanceof IMediaServer)) {
                return (IMediaServer) iInterface;
            }
            
            return new Proxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query without the interface check.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_get_taskmanager:
				// Throws SecurityException unless the token written by Proxy's writeInterfaceToken
				// matches DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				ITaskManager result = getTaskManager();
				reply.writeNoException();
				// A null task manager is sent as a null binder.
				reply.writeStrongBinder((result != null) ? result.asBinder()
						: null);
				return true;
			case TRANSACTION_get_httpport:
				data.enforceInterface(DESCRIPTOR);
				int nHttpPort = getHttpPort();
				reply.writeNoException();
				reply.writeInt(nHttpPort);
				return true;
			}
			// Unknown codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		private static final class Proxy implements IMediaServer {
			
			private IBinder remote;
			
			Proxy(IBinder obj) {
				remote = obj;
			}
			
			@Override
			public IBinder asBinder() {
				return remote;
			}
			
			@Override
			public ITaskManager getTaskManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_get_taskmanager, data, reply, 0);
					// Rethrows an exception the service side wrote in place of writeNoException.
					reply.readException();
					ITaskManager result = ITaskManager.Stub
							.asInterface(reply.readStrongBinder());
					return result;
				} finally {
					// Recycled in finally, so the parcels go back to the pool even when transact
					// or readException throws.
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public int getHttpPort() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_get_httpport, data, reply, 0);
					reply.readException();
					int nHttpPort = reply.readInt();
					return nHttpPort;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
