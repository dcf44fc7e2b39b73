package unnamed

import android.os.IBinder

/** Drops the wrapper of a bluetooth profile connection (BluetoothProfileProxy.connections) when its binder dies. */
class BluetoothProfileDeathRecipient(binder: IBinder) : BinderDeathRecipient(binder, BluetoothProfileProxy.connections)
