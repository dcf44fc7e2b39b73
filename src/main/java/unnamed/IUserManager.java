/*
 * Defines a Binder interface for querying and removing user records, with a stub that decodes
 * incoming transactions on the service side and a proxy that encodes calls on the client side.
 * Both sides use the same descriptor string and the transaction codes 2 to 6, one per method, so
 * each proxy method's writes and reads mirror the matching stub case. The stub casts itself to
 * UserManagerService for every numbered case, and code 1, which no proxy method sends, reads that
 * service's user map directly under its lock. Parcels are obtained per call and recycled in
 * finally blocks.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.zenvolix.lib.common.user.FUserInfo;

import java.util.List;

public interface IUserManager extends IInterface {

    /**
     * Sent as transaction code 2; the answer travels as an int, 1 for available and 0 otherwise.
     */
    boolean isUserAvailable(int userId) throws RemoteException;

    /**
     * Sent as code 3; a null result is encoded as a 0 presence flag with no parcelable after it.
     */
    FUserInfo getUserInfo(int userId) throws RemoteException;

    /**
     * Sent as code 4 and returned as a typed list.
     */
    List<FUserInfo> getUsers() throws RemoteException;

    /**
     * Sent as code 5 with the same typed-list encoding as getUsers.
     */
    List<FUserInfo> getAllUsers() throws RemoteException;

    /**
     * Sent as code 6; nothing is returned beyond a possible exception.
     */
    void removeUser(int userId) throws RemoteException;

    /**
     * Service-side base whose onTransact unmarshals arguments, calls the implementation and
     * marshals the results; the concrete instance must be a UserManagerService or the casts throw
     * ClassCastException.
     */
    public static abstract class UserManagerStub extends Binder
            implements IUserManager {

        public static int defaultFlags;

        public UserManagerStub()
        {
            // Registers this object as the local implementation for the descriptor, so an
            // in-process queryLocalInterface with the same string can return it directly instead
            // of a proxy.
            attachInterface(this, "com.zenvolix.lib.system.server.user.IFUserManagerService");
        }

        @Override
        public IBinder asBinder()
        {
            // The stub is itself the Binder, so it returns itself.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            boolean handled;
            String descriptor = "com.zenvolix.lib.system.server.user.IFUserManagerService";
            // Answers the framework's descriptor query so a client can check which interface it
            // reached.
            if(code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                handled = true;
            }
            else {
                switch(code) {
                    case 1: {
                        // Checks the token the proxy wrote with writeInterfaceToken; a mismatch
                        // throws before any argument is read.
                        data.enforceInterface(descriptor);
                        int userId = data.readInt();
                        // Reads the user table directly under the service lock
                        UserManagerService service = (UserManagerService) this;
                        FUserInfo userInfo;
                        // Reading userMap while holding lock serializes the lookup with any code
                        // that synchronizes on the same object.
                        synchronized(service.lock) {
                            userInfo = service.userMap.get(userId);
                        }
                        reply.writeNoException();
                        // Nullable encoding: an int 1 followed by the parcelable, or a lone 0 when
                        // no user is found; the proxy's getUserInfo reads it back in the same
                        // order.
                        if(userInfo != null) {
                            reply.writeInt(1);
                            userInfo.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        }
                        else {
                            reply.writeInt(0);
                        }

                        return true;
                    }
                    case 2: {
                        data.enforceInterface(descriptor);
                        int userId = data.readInt();
                        // The boolean is sent as an int, for example true becomes 1, and the proxy
                        // turns any nonzero value back into true.
                        int available = ((UserManagerService) this).isUserAvailable(userId) ? 1 : 0;
                        reply.writeNoException();
                        reply.writeInt(available);
                        return true;
                    }
                    case 3: {
                        data.enforceInterface(descriptor);
                        int userId = data.readInt();
                        FUserInfo userInfo = ((UserManagerService) this).getUserInfo(userId);
                        reply.writeNoException();
                        // Uses the same presence-flag encoding as code 1.
                        if(userInfo != null) {
                            reply.writeInt(1);
                            userInfo.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        }
                        else {
                            reply.writeInt(0);
                        }

                        return true;
                    }
                    case 4: {
                        data.enforceInterface(descriptor);
                        List<FUserInfo> users = ((UserManagerService) this).getUsers();
                        reply.writeNoException();
                        // writeTypedList writes the length and then each element, which the proxy
                        // reads back with createTypedArrayList.
                        reply.writeTypedList(users);
                        return true;
                    }
                    case 5: {
                        data.enforceInterface(descriptor);
                        List<FUserInfo> users = ((UserManagerService) this).getAllUsers();
                        reply.writeNoException();
                        reply.writeTypedList(users);
                        return true;
                    }
                    case 6: {
                        data.enforceInterface(descriptor);
                        int userId = data.readInt();
                        ((UserManagerService) this).removeUser(userId);
                        reply.writeNoException();
                        // Unlike the other cases, this one leaves the switch and returns through
                        // handled; the reply holds only the no-exception marker.
                        handled = true;
                        break;
                    }
                    default: {
                        // Unknown codes go to Binder's default handling, which covers the
                        // framework's built-in codes and returns false for the rest.
                        return super.onTransact(code, data, reply, flags);
                    }
                }
            }
            return handled;
        }

        /**
         * Client-side implementation that forwards each call to the remote binder as a synchronous
         * transaction, with flags 0, and waits for the reply.
         */
        public static class UserManagerProxy implements IUserManager
        {
            public IBinder remote;

            public UserManagerProxy(IBinder remote)
            {
                super();
                this.remote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                // Returns the remote binder rather than itself, so callers that pass the interface
                // on pass the real channel.
                return this.remote;
            }

            @Override
            public boolean isUserAvailable(int userId) throws RemoteException
            {
                boolean available;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result = 0;
                try {
                    // The token must come before the argument because the stub's enforceInterface
                    // reads it first.
                    data.writeInterfaceToken("com.zenvolix.lib.system.server.user.IFUserManagerService");
                    data.writeInt(userId);
                    if(!this.remote.transact(2, data, reply, 0)) {
                        int flags = UserManagerStub.defaultFlags;
                    }

                    // readException rethrows any exception the stub wrote in place of
                    // writeNoException, so it must run before the result is read.
                    reply.readException();
                    // For example, a reply int of 1 sets result to 1 and available to true, while
                    // 0 leaves available false.
                    if(reply.readInt() != 0) {
                        result = 1;
                    }

                    available = result != 0;
                }
                finally {
                    // Recycling in finally returns the pooled parcels even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }

                return available;
            }

            @Override
            public FUserInfo getUserInfo(int userId) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                FUserInfo userInfo;
                try {
                    data.writeInterfaceToken("com.zenvolix.lib.system.server.user.IFUserManagerService");
                    data.writeInt(userId);
                    if(!this.remote.transact(3, data, reply, 0)) {
                        int flags = UserManagerStub.defaultFlags;
                    }

                    reply.readException();
                    // A 0 flag yields null without touching CREATOR; otherwise the user is rebuilt
                    // from the bytes that follow.
                    userInfo = reply.readInt() != 0 ? FUserInfo.CREATOR.createFromParcel(reply) : null;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }

                return userInfo;
            }

            @Override
            public List<FUserInfo> getUsers() throws RemoteException
            {
                List<FUserInfo> users;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zenvolix.lib.system.server.user.IFUserManagerService");
                    if(!this.remote.transact(4, data, reply, 0)) {
                        int flags = UserManagerStub.defaultFlags;
                    }

                    reply.readException();
                    // createTypedArrayList reads the length that writeTypedList wrote, and a null
                    // list on the stub side comes back as null here.
                    users = reply.createTypedArrayList(FUserInfo.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }

                return users;
            }

            @Override
            public List<FUserInfo> getAllUsers() throws RemoteException
            {
                List<FUserInfo> users;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zenvolix.lib.system.server.user.IFUserManagerService");
                    if(!this.remote.transact(5, data, reply, 0)) {
                        int flags = UserManagerStub.defaultFlags;
                    }

                    reply.readException();
                    // Same list decoding as getUsers, but for transaction code 5.
                    users = reply.createTypedArrayList(FUserInfo.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }

                return users;
            }

            @Override
            public void removeUser(int userId) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zenvolix.lib.system.server.user.IFUserManagerService");
                    data.writeInt(userId);
                    if(!this.remote.transact(6, data, reply, 0)) {
                        int flags = UserManagerStub.defaultFlags;
                    }

                    // There is no result to read, but readException still surfaces a failure
                    // thrown by the stub's removeUser.
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
