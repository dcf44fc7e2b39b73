/*
 * Ties one service connection to one remote binder. When that binder's process dies, the
 * connection's entry in FIServiceConnection's delegate map is dropped.
 */
package unnamed;

import android.app.IServiceConnection;
import android.os.IBinder;

import com.zenvolix.lib.system.proxy.FIServiceConnection;

public final class ServiceConnectionDeathRecipient implements IBinder.DeathRecipient {
    public final IServiceConnection connection;
    public final IBinder binder;

    /**
     * Both references serve binderDied: the connection as the map key, and the binder to unlink
     * this recipient from.
     */
    public ServiceConnectionDeathRecipient(IServiceConnection connection, IBinder binder) {
        this.connection = connection;
        this.binder = binder;
    }

    /**
     * Removes the delegate entry keyed by this connection and then unlinks, so the dead binder no
     * longer holds this recipient.
     */
    public void binderDied() {
        FIServiceConnection.sServiceConnectDelegate.remove(this.connection);
        this.binder.unlinkToDeath(this, 0);
    }
}
