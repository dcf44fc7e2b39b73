/*
 * A Binder that registers itself as the local implementation of a fixed interface descriptor and
 * answers the interface query transaction with that descriptor; every other transaction code goes
 * to Binder's default handling.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class EmptyBinderStub extends Binder implements IInterface {
    public EmptyBinderStub() {
        this.attachInterface(this, "com.zenvolix.lib.system.server.IEmpty");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.zenvolix.lib.system.server.IEmpty");
                return true;
            }
            default: {
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
