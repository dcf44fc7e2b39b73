/*
 * Defines a Binder interface for a process-management service with twelve calls, plus the Stub and
 * Proxy pair that carries those calls between processes. A caller holding a remote IBinder wraps
 * it in Proxy. Each Proxy method writes the interface descriptor and its arguments into a Parcel,
 * sends a fixed transaction code from 1 to 12, then reads an exception header and any result. On
 * the service side, Stub.onTransact checks the descriptor, reads the arguments in the same order,
 * calls the abstract method a subclass implements, and writes the reply. Codes and argument order
 * must match on both sides, so a change to one side has to be mirrored in the other.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.zenvolix.lib.common.ProcessRecord;

import java.util.List;

public interface IProcessManager extends IInterface {
    /**
     * Service-side base class. A subclass supplies the twelve methods, and incoming transactions
     * reach them through onTransact.
     */
    public static abstract class Stub extends Binder implements IProcessManager {
        // Read by the proxy when a transaction is not handled; has no other effect.
        public static int transactionFallback;

        /**
         * Client-side implementation that turns each method call into a blocking transaction on
         * remote. Apart from that binder it holds no state.
         */
        public static class Proxy implements IProcessManager {
            public IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            /**
             * Returns the wrapped remote binder, not the proxy itself, so the proxy can be handed
             * on in further Binder calls.
             */
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Sends code 1 with processName and packageName, then uid, userId and bindFlag, the
             * exact order case 1 reads them back. In the reply, a leading int of 0 means the
             * service returned null. Any other value means a ProcessRecord follows.
             */
            public ProcessRecord startProcess(String processName, String packageName, int uid, int userId, int bindFlag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zenvolix.lib.system.server.IFProcessManagerService");
                    data.writeString(processName);
                    data.writeString(packageName);
                    data.writeInt(uid);
                    data.writeInt(userId);
                    data.writeInt(bindFlag);
                    // Flags of 0 make the call wait until the service has written its reply.
                    if (!this.remote.transact(1, data, reply, 0)) {
                        int fallback = Stub.transactionFallback;
                    }
                    // Throws any exception the service recorded in the reply header before a
                    // result is read, so a failed call never returns a half-read record.
                    reply.readException();
                    ProcessRecord processRecord = reply.readInt() != 0 ? ProcessRecord.CREATOR.createFromParcel(reply) : null;
                    // Both parcels are returned to the Parcel pool on success here. On failure the
                    // catch block returns them and rethrows the original error unchanged.
                    reply.recycle();
                    data.recycle();
                    return processRecord;
                } catch (Throwable throwable) {
                    reply.recycle();
                    data.recycle();
                    throw throwable;
                }
            }

            /**
             * Code 2 sends two strings and userId and uses the same 0/1 null flag as startProcess.
             */
            public ProcessRecord findProcess(String processName, String packageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zenvolix.lib.system.server.IFProcessManagerService");
                    data.writeString(processName);
                    data.writeString(packageName);
                    data.writeInt(userId);
                    if (!this.remote.transact(2, data, reply, 0)) {
                        int fallback = Stub.transactionFallback;
                    }
                    reply.readException();
                    ProcessRecord processRecord = reply.readInt() != 0 ? ProcessRecord.CREATOR.createFromParcel(reply) : null;
                    reply.recycle();
                    data.recycle();
                    return processRecord;
                } catch (Throwable throwable) {
                    reply.recycle();
                    data.recycle();
                    throw throwable;
                }
            }

            /**
             * Code 3 has no result. The finally block returns both parcels whether the call
             * succeeds or throws.
             */
            public void killProcess(String processName, String packageName, int pid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zenvolix.lib.system.server.IFProcessManagerService");
                    data.writeString(processName);
                    data.writeString(packageName);
                    data.writeInt(pid);
                    if (!this.remote.transact(3, data, reply, 0)) {
                        int fallback = Stub.transactionFallback;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 4 writes the binder as a live object reference, which case 4 reads back with
             * readStrongBinder.
             */
            public void registerClient(IBinder appThread) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zenvolix.lib.system.server.IFProcessManagerService");
                    data.writeStrongBinder(appThread);
                    if (!this.remote.transact(4, data, reply, 0)) {
                        int fallback = Stub.transactionFallback;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 5 uses the same parcel layout as registerClient.
             */
            public void unregisterClient(IBinder appThread) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zenvolix.lib.system.server.IFProcessManagerService");
                    data.writeStrongBinder(appThread);
                    if (!this.remote.transact(5, data, reply, 0)) {
                        int fallback = Stub.transactionFallback;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 6 sends a single pid and may yield null through the 0/1 flag.
             */
            public ProcessRecord getProcessByPid(int pid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zenvolix.lib.system.server.IFProcessManagerService");
                    data.writeInt(pid);
                    if (!this.remote.transact(6, data, reply, 0)) {
                        int fallback = Stub.transactionFallback;
                    }
                    reply.readException();
                    ProcessRecord processRecord = reply.readInt() != 0 ? ProcessRecord.CREATOR.createFromParcel(reply) : null;
                    reply.recycle();
                    data.recycle();
                    return processRecord;
                } catch (Throwable throwable) {
                    reply.recycle();
                    data.recycle();
                    throw throwable;
                }
            }

            /**
             * Code 7 returns the int the service wrote after the exception header. A primitive
             * result has no null case.
             */
            public int getPriority(int pid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zenvolix.lib.system.server.IFProcessManagerService");
                    data.writeInt(pid);
                    if (!this.remote.transact(7, data, reply, 0)) {
                        int fallback = Stub.transactionFallback;
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 8 rebuilds the list with ProcessRecord.CREATOR from what writeTypedList
             * produced in case 8. A null list from the service arrives as null, and an empty one
             * as an empty list.
             */
            public List<ProcessRecord> getProcessesForPackage(String packageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zenvolix.lib.system.server.IFProcessManagerService");
                    data.writeString(packageName);
                    data.writeInt(userId);
                    if (!this.remote.transact(8, data, reply, 0)) {
                        int fallback = Stub.transactionFallback;
                    }
                    reply.readException();
                    return reply.createTypedArrayList(ProcessRecord.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 9 sends packageName then userId and expects no result.
             */
            public void killPackage(String packageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zenvolix.lib.system.server.IFProcessManagerService");
                    data.writeString(packageName);
                    data.writeInt(userId);
                    if (!this.remote.transact(9, data, reply, 0)) {
                        int fallback = Stub.transactionFallback;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 10 sends only the descriptor and returns the string the service wrote, which
             * can be null.
             */
            public String getDebugInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zenvolix.lib.system.server.IFProcessManagerService");
                    if (!this.remote.transact(10, data, reply, 0)) {
                        int fallback = Stub.transactionFallback;
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 11 has no arguments and no result.
             */
            public void clearProcesses() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zenvolix.lib.system.server.IFProcessManagerService");
                    if (!this.remote.transact(11, data, reply, 0)) {
                        int fallback = Stub.transactionFallback;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 12 sends only the package name, unlike killPackage, which also sends a user id.
             */
            public void forceStop(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zenvolix.lib.system.server.IFProcessManagerService");
                    data.writeString(packageName);
                    if (!this.remote.transact(12, data, reply, 0)) {
                        int fallback = Stub.transactionFallback;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Registers this object as the local implementation for the descriptor, so a caller in the
         * same process that queries this binder for it gets the Stub directly.
         */
        public Stub() {
            attachInterface(this, "com.zenvolix.lib.system.server.IFProcessManagerService");
        }


        /**
         * Every numbered case first calls enforceInterface, which rejects a parcel whose token
         * differs from the descriptor. Each case then reads its arguments in the order the
         * matching Proxy method wrote them. Java evaluates the read calls left to right, so
         * startProcess receives processName, packageName, uid, userId and bindFlag in that
         * sequence. Returning true marks the code as handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "com.zenvolix.lib.system.server.IFProcessManagerService";
            switch (code) {
                case 1:
                    data.enforceInterface(descriptor);
                    ProcessRecord processRecord = startProcess(data.readString(), data.readString(), data.readInt(), data.readInt(), data.readInt());
                    // The no-exception header must come first, because the proxy calls
                    // readException before it reads any result.
                    reply.writeNoException();
                    // Writes 1 and then the record, or only 0 for null, which is the layout the
                    // proxy's flag check expects.
                    if (processRecord != null) {
                        reply.writeInt(1);
                        processRecord.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 2:
                    data.enforceInterface(descriptor);
                    ProcessRecord processRecord1 = findProcess(data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    if (processRecord1 != null) {
                        reply.writeInt(1);
                        processRecord1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 3:
                    data.enforceInterface(descriptor);
                    killProcess(data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface(descriptor);
                    // Receives the same binder object the client passed to registerClient, as a
                    // reference rather than serialized data.
                    registerClient(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface(descriptor);
                    unregisterClient(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface(descriptor);
                    ProcessRecord processRecord2 = getProcessByPid(data.readInt());
                    reply.writeNoException();
                    if (processRecord2 != null) {
                        reply.writeInt(1);
                        processRecord2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 7:
                    data.enforceInterface(descriptor);
                    int priority = getPriority(data.readInt());
                    reply.writeNoException();
                    // Only the priority int follows the header. The proxy reads exactly one int.
                    reply.writeInt(priority);
                    return true;
                case 8:
                    data.enforceInterface(descriptor);
                    List processesForPackage = getProcessesForPackage(data.readString(), data.readInt());
                    reply.writeNoException();
                    // writeTypedList also encodes a null list, which the proxy's
                    // createTypedArrayList turns back into null.
                    reply.writeTypedList(processesForPackage);
                    return true;
                case 9:
                    data.enforceInterface(descriptor);
                    killPackage(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 10:
                    data.enforceInterface(descriptor);
                    String debugInfo = getDebugInfo();
                    reply.writeNoException();
                    // The string may be null. Parcel encodes that, and readString on the proxy
                    // side returns null.
                    reply.writeString(debugInfo);
                    return true;
                case 11:
                    data.enforceInterface(descriptor);
                    clearProcesses();
                    reply.writeNoException();
                    return true;
                case 12:
                    data.enforceInterface(descriptor);
                    forceStop(data.readString());
                    reply.writeNoException();
                    return true;
                // The descriptor query is answered without any interface check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                default:
                    // Codes outside 1 to 12 go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
        /**
         * Stub is itself the binder, so a caller in the same process works with this object
         * directly instead of through a Proxy.
         */
        public IBinder asBinder() {
            return this;
        }


    }

    void clearProcesses() throws RemoteException;

    void forceStop(String packageName) throws RemoteException;

    String getDebugInfo() throws RemoteException;

    ProcessRecord getProcessByPid(int pid) throws RemoteException;

    List<ProcessRecord> getProcessesForPackage(String packageName, int userId) throws RemoteException;

    int getPriority(int pid) throws RemoteException;

    /**
     * The implementation may return null. That is sent as the 0 flag, and the proxy returns null
     * too.
     */
    ProcessRecord startProcess(String processName, String packageName, int uid, int userId, int bindFlag) throws RemoteException;

    void killProcess(String processName, String packageName, int pid) throws RemoteException;

    void killPackage(String packageName, int userId) throws RemoteException;

    ProcessRecord findProcess(String processName, String packageName, int userId) throws RemoteException;

    /**
     * Receives the caller's binder as a live reference. Keeping it lets the service address that
     * client later.
     */
    void registerClient(IBinder appThread) throws RemoteException;

    void unregisterClient(IBinder appThread) throws RemoteException;
}
