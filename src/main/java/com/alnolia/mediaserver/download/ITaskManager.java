/*
 * Defines the Binder interface for creating, starting, stopping, destroying and querying download
 * tasks across processes, along with its client and server plumbing. A caller gets an ITaskManager
 * from asInterface. In the serving process that is the Stub implementation itself; elsewhere it is
 * a Proxy that writes the interface token and the arguments into a Parcel and sends them under a
 * numbered transaction code. Stub.onTransact checks the token, reads the arguments back in the
 * same order, calls the method and writes a reply header plus any result for the Proxy to unpack.
 * Codes, argument order and encodings must match on both sides.
 */
package com.alnolia.mediaserver.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Any of these methods can throw RemoteException when called through the Proxy, because each call
 * is a Binder transaction that can fail in transit.
 */
public interface ITaskManager extends IInterface {

    int createTask(String url, String name, boolean startNow) throws RemoteException;
    int startTask(long id) throws RemoteException;
    void stopTask(long id) throws RemoteException;
    void destroyTask(long id, boolean deleteFile) throws RemoteException;
    void addServerResource(long id, String url) throws RemoteException;

    TaskInfo getTaskById(long id) throws RemoteException;
    TaskInfo getTaskByName(String name) throws RemoteException;
    TaskInfo[] getTasks() throws RemoteException;
    long getTaskIdByName(String name) throws RemoteException;

    public static abstract class Stub extends Binder implements ITaskManager {

        /**
         * Returns null for a null binder. If queryLocalInterface finds the object that the Stub
         * constructor registered under DESCRIPTOR, that object is returned and calls run directly
         * without parceling. Otherwise the binder is wrapped in a new Proxy.
         */
        public static ITaskManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check stops a local interface of another type, registered under the
            // same descriptor, from being cast; such a binder falls through to a Proxy.
            if ((iface != null) && (iface instanceof ITaskManager)) {
                return (ITaskManager)iface;
            } else {
                return new Proxy(obj);
            }
        }

        public Stub() {
            // Registering this object under the descriptor is what makes queryLocalInterface
            // return it, so asInterface skips the Proxy for binders owned by this process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches an incoming call by transaction code. Every case handled here writes its
         * reply and returns true.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with this interface's name and reads no
                // arguments.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANS_createTask: {
                    // enforceInterface throws SecurityException unless the parcel starts with the
                    // token the Proxy wrote for this descriptor. The reads that follow must match
                    // the Proxy's write order: url, then name, then the flag.
                    data.enforceInterface(DESCRIPTOR);
                    String url = data.readString();
                    String name = data.readString();
                    // Booleans travel as ints: the Proxy writes 1 or 0, and any non-zero value
                    // reads back as true.
                    boolean startNow = (data.readInt() != 0);
                    int result = createTask(url, name, startNow);
                    // The no-exception header must come before the result, because the Proxy calls
                    // readException before it reads any value.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANS_startTask: {
                    data.enforceInterface(DESCRIPTOR);
                    long id = data.readLong();
                    int result = startTask(id);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANS_stopTask: {
                    data.enforceInterface(DESCRIPTOR);
                    long id = data.readLong();
                    stopTask(id);
                    reply.writeNoException();
                    return true;
                }

                case TRANS_destroyTask: {
                    data.enforceInterface(DESCRIPTOR);
                    long id = data.readLong();
                    boolean deleteFile = (data.readInt() != 0);
                    destroyTask(id, deleteFile);
                    reply.writeNoException();
                    return true;
                }

                case TRANS_addServerResource: {
                    data.enforceInterface(DESCRIPTOR);
                    long id = data.readLong();
                    String url = data.readString();
                    addServerResource(id, url);
                    reply.writeNoException();
                    return true;
                }

                case TRANS_getTaskById: {
                    data.enforceInterface(DESCRIPTOR);
                    long id = data.readLong();
                    TaskInfo task = getTaskById(id);
                    reply.writeNoException();
                    // A nullable TaskInfo is sent as a marker int, 1 or 0, followed by the object
                    // only when the marker is 1. The Proxy reads the marker first and returns null
                    // on 0.
                    if (task != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that the object is
                        // being written as a call's return value.
                        task.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANS_getTaskByName: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    TaskInfo task = getTaskByName(name);
                    reply.writeNoException();
                    if (task != null) {
                        reply.writeInt(1);
                        task.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANS_getTasks: {
                    data.enforceInterface(DESCRIPTOR);
                    TaskInfo[] tasks = getTasks();
                    reply.writeNoException();
                    // writeTypedArray records the length and then each element behind its own null
                    // marker. A null array is written as length -1, which createTypedArray on the
                    // Proxy side turns back into null.
                    reply.writeTypedArray(tasks, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }

                case TRANS_getTaskIdByName: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    long id = getTaskIdByName(name);
                    reply.writeNoException();
                    reply.writeLong(id);
                    return true;
                }
            }
            // Codes not matched above, including unknown ones, go to Binder.onTransact, which
            // handles the framework's own codes and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation that turns each method into a blocking transaction on the
         * remote binder. It holds no state apart from that binder.
         */
        private static final class Proxy implements ITaskManager {

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            /**
             * Returns the remote binder rather than this object, so passing it to asInterface
             * produces another Proxy.
             */
            @Override
            public final IBinder asBinder() {
                return mRemote;
            }

            @Override
            public final int createTask(String url, String name, boolean startNow) throws RemoteException {
                // Both parcels come from Parcel's pool and are recycled in finally. They go back
                // even when transact or readException throws, and the result is read before
                // recycling.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Writes the token that onTransact checks with enforceInterface, then the
                    // arguments in exactly the order onTransact reads them.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    _data.writeString(name);
                    _data.writeInt(startNow ? 1 : 0);
                    // Flags of 0 make this a two-way call, so transact blocks until the server has
                    // filled the reply.
                    mRemote.transact(TRANS_createTask, _data, _reply, 0);
                    // Rethrows an exception reported in the reply header. On success it only
                    // consumes the header, leaving the int result next in the parcel.
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final int startTask(long id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(id);
                    mRemote.transact(TRANS_startTask, _data, _reply, 0);
                    _reply.readException();
                    int result = _reply.readInt();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void stopTask(long id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(id);
                    mRemote.transact(TRANS_stopTask, _data, _reply, 0);
                    // Void calls still wait for the reply and check its header, so exceptions
                    // raised on the server reach the caller.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void destroyTask(long id, boolean deleteFile) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(id);
                    _data.writeInt(deleteFile ? 1 : 0);
                    mRemote.transact(TRANS_destroyTask, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }


            @Override
            public final void addServerResource(long id, String url) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(id);
                    _data.writeString(url);
                    mRemote.transact(TRANS_addServerResource, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public final TaskInfo getTaskById(long id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(id);
                    mRemote.transact(TRANS_getTaskById, _data, _reply, 0);
                    _reply.readException();
                    TaskInfo result = null;
                    // Mirrors the marker written by onTransact: the TaskInfo payload follows only
                    // a non-zero marker.
                    if (_reply.readInt() != 0) {
                        result = TaskInfo.CREATOR.createFromParcel(_reply);
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final TaskInfo getTaskByName(String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    mRemote.transact(TRANS_getTaskByName, _data, _reply, 0);
                    _reply.readException();
                    TaskInfo result = null;
                    if (_reply.readInt() != 0) {
                        result = TaskInfo.CREATOR.createFromParcel(_reply);
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final TaskInfo[] getTasks() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANS_getTasks, _data, _reply, 0);
                    _reply.readException();
                    // The array is rebuilt element by element through TaskInfo.CREATOR, so both
                    // processes must agree on TaskInfo's parcel layout.
                    TaskInfo[] result = _reply.createTypedArray(TaskInfo.CREATOR);
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final long getTaskIdByName(String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    mRemote.transact(TRANS_getTaskIdByName, _data, _reply, 0);
                    _reply.readException();
                    long result = _reply.readLong();
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Set once in the constructor; every call on this Proxy goes through this binder.
             */
            private IBinder mRemote;
        }

        /**
         * Used both as the token that starts every transaction and as the key the Stub registers
         * itself under, so client and server need the identical string.
         */
        private static final String DESCRIPTOR = "com.alnolia.mediaserver.download.ITaskManager";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order, for example createTask
         * at +0 and getTaskIdByName at +8. A Proxy and a Stub built with different numbering would
         * send calls to the wrong case.
         */
        static final int TRANS_createTask = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANS_startTask = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANS_stopTask = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANS_destroyTask = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANS_addServerResource = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANS_getTaskById = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANS_getTaskByName = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANS_getTasks = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANS_getTaskIdByName = IBinder.FIRST_CALL_TRANSACTION + 8;
    }
}
