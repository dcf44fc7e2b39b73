/*
 * Declares a Binder interface for service, provider, receiver, process-state and URI-path calls,
 * with a Stub that receives transactions and a Proxy that sends them. A caller wraps a remote
 * IBinder in Proxy. Each Proxy method writes DESCRIPTOR and its arguments into a pooled Parcel,
 * transacts synchronously under a fixed code, then reads the exception header and the result.
 * Stub.onTransact checks the token, decodes the arguments in the same order, calls the method a
 * subclass implements, and writes a no-exception header plus the result. Code 12 is served inside
 * Stub alone: it applies a Configuration to a running Service and blocks until a ConditionVariable
 * opens.
 */
package unnamed

import android.app.Service
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Binder
import android.os.ConditionVariable
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

import com.zenvolix.lib.FCore
import com.zenvolix.lib.common.am.ReceiverData

/**
 * Binder contract: Stub decodes incoming transactions and calls these methods, Proxy encodes
 * calls for a remote binder. Both sides must agree on descriptor, codes and argument order.
 */
interface IFActivityThread : IInterface {
    /**
     * Carries no arguments and no result, but Proxy still waits for the reply, so an exception
     * recorded by the receiving side is rethrown to the caller.
     */
    fun prepare()

    fun release()

    /**
     * The result travels as a strong binder and may be null on either side.
     */
    fun getAppThread(): IBinder?

    fun attachProvider(providerInfo: ProviderInfo?): IBinder?

    fun scheduleReceiver(receiverData: ReceiverData?)

    /**
     * Proxy sends the token, then a presence flag and ServiceInfo, then a presence flag and
     * Intent. The Boolean comes back encoded as int 1 or 0.
     */
    fun bindService(token: IBinder?, serviceInfo: ServiceInfo?, bindIntent: Intent?): Boolean

    /**
     * startId and flags go as plain ints after the token and optional Intent, and the Int result
     * is passed back unchanged.
     */
    fun startService(token: IBinder?, startIntent: Intent?, startId: Int, flags: Int): Int

    /**
     * Only the token is sent.
     */
    fun stopService(token: IBinder?)

    /**
     * Sends the token and an optional Intent. There is no result, but readException still runs, so
     * remote failures propagate to the caller.
     */
    fun unbindService(token: IBinder?, bindIntent: Intent?)

    /**
     * Uses the same request layout as unbindService and isBound; only the reply differs, carrying
     * a binder that may be null.
     */
    fun peekService(token: IBinder?, bindIntent: Intent?): IBinder?

    fun isBound(token: IBinder?, bindIntent: Intent?): Boolean

    /**
     * The state is passed as a raw int, and neither Stub nor Proxy checks its range.
     */
    fun setProcessState(processState: Int)

    /**
     * The Uri is sent behind a presence flag, so a null Uri reaches the implementation as null.
     */
    fun getPathForUri(uri: Uri?): String?

    abstract class Stub : Binder(), IFActivityThread {

        // DESCRIPTOR and the codes form the wire contract shared by Stub and Proxy. Changing any
        // value breaks peers built against the old values.
        companion object {
            /**
             * Proxy writes this first on every call and enforceInterface compares against it. It
             * is also the reply to INTERFACE_TRANSACTION queries.
             */
            const val DESCRIPTOR = "com.zenvolix.lib.system.server.IFActivityThread"

            /**
             * Codes do not follow declaration order (getAppThread is 1, prepare is 2). A new call
             * should take the next free number rather than renumber existing ones.
             */
            const val TRANSACTION_getAppThread = 1
            const val TRANSACTION_prepare = 2
            const val TRANSACTION_release = 3
            const val TRANSACTION_attachProvider = 4
            const val TRANSACTION_scheduleReceiver = 5
            const val TRANSACTION_bindService = 6
            const val TRANSACTION_peekService = 7
            const val TRANSACTION_startService = 8
            const val TRANSACTION_stopService = 9
            const val TRANSACTION_unbindService = 10
            const val TRANSACTION_isBound = 11
            /**
             * No interface method or Proxy call uses this code; Stub decodes and handles it
             * itself.
             */
            const val TRANSACTION_onConfigurationChanged = 12
            const val TRANSACTION_setProcessState = 13
            const val TRANSACTION_getPathForUri = 14

            var transactFailure = 0
        }

        init {
            // Registers this object as the local implementation for DESCRIPTOR, so
            // queryLocalInterface on this binder returns it and in-process callers can skip
            // parceling.
            attachInterface(this, DESCRIPTOR)
        }

        // The Stub is itself the binder that peers transact on.
        override fun asBinder(): IBinder {
            return this
        }

        // Dispatches on the transaction code, and every handled branch returns true. Unknown codes
        // fall through to Binder.onTransact, which answers the standard system codes and otherwise
        // returns false.
        public override fun onTransact(
            code: Int,
            data: Parcel,
            reply: Parcel?,
            flags: Int
        ): Boolean {
            when (code) {
                // The framework's interface query carries no token, so the descriptor is written
                // back without calling enforceInterface.
                IBinder.INTERFACE_TRANSACTION -> {
                    reply!!.writeString(DESCRIPTOR)
                    return true
                }
                TRANSACTION_getAppThread -> {
                    // Reads the token Proxy wrote first and throws SecurityException if it differs
                    // from DESCRIPTOR, so parcels meant for another interface are rejected before
                    // any argument is read.
                    data.enforceInterface(DESCRIPTOR)
                    val _result: IBinder? = getAppThread()
                    // Proxy always transacts with flags 0, so a reply parcel exists. The
                    // no-exception header goes before any result because readException consumes it
                    // first.
                    reply!!.writeNoException()
                    reply.writeStrongBinder(_result)
                    return true
                }
                TRANSACTION_prepare -> {
                    data.enforceInterface(DESCRIPTOR)
                    this.prepare()
                    reply!!.writeNoException()
                    return true
                }
                TRANSACTION_release -> {
                    data.enforceInterface(DESCRIPTOR)
                    this.release()
                    reply!!.writeNoException()
                    return true
                }
                // A nullable parcelable arrives as an int flag followed by the object: 0 means
                // null, and any other value means the object follows. Example: flag 1 followed by
                // the ProviderInfo fields becomes a rebuilt ProviderInfo.
                TRANSACTION_attachProvider -> {
                    data.enforceInterface(DESCRIPTOR)
                    val _arg0: ProviderInfo?
                    if (0 != data.readInt()) {
                        _arg0 = ProviderInfo.CREATOR.createFromParcel(data)
                    } else {
                        _arg0 = null
                    }
                    val _result: IBinder? = this.attachProvider(_arg0)
                    reply!!.writeNoException()
                    reply.writeStrongBinder(_result)
                    return true
                }
                TRANSACTION_scheduleReceiver -> {
                    data.enforceInterface(DESCRIPTOR)
                    val _arg0: ReceiverData?
                    if (0 != data.readInt()) {
                        _arg0 = ReceiverData.CREATOR.createFromParcel(data)
                    } else {
                        _arg0 = null
                    }
                    this.scheduleReceiver(_arg0)
                    reply!!.writeNoException()
                    return true
                }
                // Reads must mirror Proxy.bindService exactly: binder token, flag and ServiceInfo,
                // flag and Intent. Reading one field out of order shifts every later read.
                TRANSACTION_bindService -> {
                    data.enforceInterface(DESCRIPTOR)
                    val _arg0: IBinder?
                    _arg0 = data.readStrongBinder()
                    val _arg1: ServiceInfo?
                    if (0 != data.readInt()) {
                        _arg1 = ServiceInfo.CREATOR.createFromParcel(data)
                    } else {
                        _arg1 = null
                    }
                    val _arg2: Intent?
                    if (0 != data.readInt()) {
                        _arg2 = Intent.CREATOR.createFromParcel(data)
                    } else {
                        _arg2 = null
                    }
                    val _result: Boolean = this.bindService(_arg0, _arg1, _arg2)
                    reply!!.writeNoException()
                    // Booleans go back as int 1 or 0, and Proxy treats any nonzero value as true.
                    reply.writeInt(if (_result) 1 else 0)
                    return true
                }
                TRANSACTION_peekService -> {
                    data.enforceInterface(DESCRIPTOR)
                    val _arg0: IBinder?
                    _arg0 = data.readStrongBinder()
                    val _arg1: Intent?
                    if (0 != data.readInt()) {
                        _arg1 = Intent.CREATOR.createFromParcel(data)
                    } else {
                        _arg1 = null
                    }
                    val _result: IBinder? = this.peekService(_arg0, _arg1)
                    reply!!.writeNoException()
                    reply.writeStrongBinder(_result)
                    return true
                }
                // Example: Proxy.startService(token, null, 3, 0) writes the token, flag 0, then 3
                // and 0. Here _arg1 becomes null, _arg2 is 3 and _arg3 is 0.
                TRANSACTION_startService -> {
                    data.enforceInterface(DESCRIPTOR)
                    val _arg0: IBinder?
                    _arg0 = data.readStrongBinder()
                    val _arg1: Intent?
                    if (0 != data.readInt()) {
                        _arg1 = Intent.CREATOR.createFromParcel(data)
                    } else {
                        _arg1 = null
                    }
                    val _arg2: Int = data.readInt()
                    val _arg3: Int = data.readInt()
                    val _result: Int = this.startService(_arg0, _arg1, _arg2, _arg3)
                    reply!!.writeNoException()
                    reply.writeInt(_result)
                    return true
                }
                TRANSACTION_stopService -> {
                    data.enforceInterface(DESCRIPTOR)
                    val _arg0: IBinder?
                    _arg0 = data.readStrongBinder()
                    this.stopService(_arg0)
                    reply!!.writeNoException()
                    return true
                }
                TRANSACTION_unbindService -> {
                    data.enforceInterface(DESCRIPTOR)
                    val _arg0: IBinder?
                    _arg0 = data.readStrongBinder()
                    val _arg1: Intent?
                    if (0 != data.readInt()) {
                        _arg1 = Intent.CREATOR.createFromParcel(data)
                    } else {
                        _arg1 = null
                    }
                    this.unbindService(_arg0, _arg1)
                    reply!!.writeNoException()
                    return true
                }
                TRANSACTION_isBound -> {
                    data.enforceInterface(DESCRIPTOR)
                    val _arg0: IBinder?
                    _arg0 = data.readStrongBinder()
                    val _arg1: Intent?
                    if (0 != data.readInt()) {
                        _arg1 = Intent.CREATOR.createFromParcel(data)
                    } else {
                        _arg1 = null
                    }
                    val _result: Boolean = this.isBound(_arg0, _arg1)
                    reply!!.writeNoException()
                    reply.writeInt(if (_result) 1 else 0)
                    return true
                }
                // Reads the token and an optional Configuration, then looks the token up in the
                // services map of FActivityThread.currentActivityThreadProxy.
                TRANSACTION_onConfigurationChanged -> {
                    data.enforceInterface(DESCRIPTOR)
                    val token: IBinder?
                    token = data.readStrongBinder()
                    val config: Configuration?
                    if (0 != data.readInt()) {
                        config = Configuration.CREATOR.createFromParcel(data)
                    } else {
                        config = null
                    }
                    // If the configuration is null, or the token's entry is not a Service, only
                    // the no-exception header is written.
                    if (config != null) {
                        val service = FActivityThread.currentActivityThreadProxy.mServices().get(token)
                        if (service is Service) {
                            // Hand the new configuration to the running service and wait until it has been applied
                            val lock = ConditionVariable()
                            // ServiceConfigTask receives the lock. block() has no timeout, so this
                            // binder thread stays occupied until the lock is opened.
                            runOnContext(FCore.context, ServiceConfigTask(service, config, lock))
                            lock.block()
                        }
                    }
                    reply!!.writeNoException()
                    return true
                }
                TRANSACTION_setProcessState -> {
                    data.enforceInterface(DESCRIPTOR)
                    val _arg0: Int = data.readInt()
                    this.setProcessState(_arg0)
                    reply!!.writeNoException()
                    return true
                }
                TRANSACTION_getPathForUri -> {
                    data.enforceInterface(DESCRIPTOR)
                    val _arg0: Uri?
                    if (0 != data.readInt()) {
                        _arg0 = Uri.CREATOR.createFromParcel(data)
                    } else {
                        _arg0 = null
                    }
                    val _result: String? = this.getPathForUri(_arg0)
                    reply!!.writeNoException()
                    // writeString accepts null, so a missing path reaches Proxy.getPathForUri as
                    // null through readString.
                    reply.writeString(_result)
                    return true
                }
                else -> return super.onTransact(code, data, reply, flags)
            }
        }

        // Client side for a remote binder. Its only state is remote, and each call obtains its own
        // parcels and transacts with flags 0, blocking until the receiving side replies.
        class Proxy(val remote: IBinder) :
            IFActivityThread {
            override fun asBinder(): IBinder {
                // Returns the remote binder rather than this object, so the Proxy can be handed on
                // wherever a binder is expected.
                return remote
            }

            override fun getAppThread(): IBinder? {
                // Parcels come from the pool and are recycled in finally, even when transact or
                // readException throws.
                val data: Parcel = Parcel.obtain()
                val reply: Parcel = Parcel.obtain()
                val _result: IBinder?
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    val key = !remote.transact(TRANSACTION_getAppThread, data, reply, 0);
                    if (key) {
                        val failures = transactFailure
                    }
                    // Rethrows any exception the receiving side wrote in place of the no-exception
                    // header. It must run before the result is read because the header comes first
                    // in the reply.
                    reply.readException()
                    _result = reply.readStrongBinder()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
                return _result
            }

            override fun prepare() {
                val data: Parcel = Parcel.obtain()
                val reply: Parcel = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    val key = !remote.transact(TRANSACTION_prepare, data, reply, 0);
                    if (key) {
                        val failures = transactFailure
                    }
                    reply.readException()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            override fun release() {
                val data: Parcel = Parcel.obtain()
                val reply: Parcel = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    val key = !remote.transact(TRANSACTION_release, data, reply, 0);
                    if (key) {
                        val failures = transactFailure
                    }
                    reply.readException()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            override fun attachProvider(providerInfo: ProviderInfo?): IBinder? {
                val data: Parcel = Parcel.obtain()
                val reply: Parcel = Parcel.obtain()
                val _result: IBinder?
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeInt(1)
                    // Always writes flag 1 and then the object. providerInfo must be non-null;
                    // otherwise the !! operator throws NullPointerException before anything is
                    // sent.
                    providerInfo!!.writeToParcel(data, 0)
                    val key = !remote.transact(TRANSACTION_attachProvider, data, reply, 0);
                    if (key) {
                        val failures = transactFailure
                    }
                    reply.readException()
                    _result = reply.readStrongBinder()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
                return _result
            }

            override fun scheduleReceiver(receiverData: ReceiverData?) {
                val data: Parcel = Parcel.obtain()
                val reply: Parcel = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeInt(1)
                    // Same precondition as attachProvider: receiverData must be non-null, because
                    // flag 1 is always written.
                    receiverData!!.writeToParcel(data, 0)
                    val key = !remote.transact(TRANSACTION_scheduleReceiver, data, reply, 0);
                    if (key) {
                        val failures = transactFailure
                    }
                    reply.readException()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            override fun bindService(
                token: IBinder?,
                serviceInfo: ServiceInfo?,
                bindIntent: Intent?
            ): Boolean {
                val data: Parcel = Parcel.obtain()
                val reply: Parcel = Parcel.obtain()
                val _result: Boolean
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeStrongBinder(token)
                    // serviceInfo and bindIntent each get their own presence flag, so either may
                    // be null and Stub rebuilds it as null.
                    if (serviceInfo != null) {
                        data.writeInt(1)
                        serviceInfo.writeToParcel(data, 0)
                    } else {
                        data.writeInt(0)
                    }
                    if (bindIntent != null) {
                        data.writeInt(1)
                        bindIntent.writeToParcel(data, 0)
                    } else {
                        data.writeInt(0)
                    }
                    val key = !remote.transact(TRANSACTION_bindService, data, reply, 0);
                    if (key) {
                        val failures = transactFailure
                    }
                    reply.readException()
                    // Any nonzero int reads as true, matching Stub's 1-or-0 encoding.
                    _result = 0 != reply.readInt()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
                return _result
            }

            override fun peekService(token: IBinder?, bindIntent: Intent?): IBinder? {
                val data: Parcel = Parcel.obtain()
                val reply: Parcel = Parcel.obtain()
                val _result: IBinder?
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeStrongBinder(token)
                    if (bindIntent != null) {
                        data.writeInt(1)
                        bindIntent.writeToParcel(data, 0)
                    } else {
                        data.writeInt(0)
                    }
                    val key = !remote.transact(TRANSACTION_peekService, data, reply, 0);
                    if (key) {
                        val failures = transactFailure
                    }
                    reply.readException()
                    _result = reply.readStrongBinder()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
                return _result
            }

            override fun startService(
                token: IBinder?,
                startIntent: Intent?,
                startId: Int,
                flags: Int
            ): Int {
                val data: Parcel = Parcel.obtain()
                val reply: Parcel = Parcel.obtain()
                val _result: Int
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeStrongBinder(token)
                    if (startIntent != null) {
                        data.writeInt(1)
                        startIntent.writeToParcel(data, 0)
                    } else {
                        data.writeInt(0)
                    }
                    // startId and flags follow the Intent in this order, matching Stub's two
                    // readInt calls.
                    data.writeInt(startId)
                    data.writeInt(flags)
                    val key = !remote.transact(TRANSACTION_startService, data, reply, 0);
                    if (key) {
                        val failures = transactFailure
                    }
                    reply.readException()
                    _result = reply.readInt()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
                return _result
            }

            override fun stopService(token: IBinder?) {
                val data: Parcel = Parcel.obtain()
                val reply: Parcel = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeStrongBinder(token)
                    val key = !remote.transact(TRANSACTION_stopService, data, reply, 0);
                    if (key) {
                        val failures = transactFailure
                    }
                    reply.readException()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            override fun unbindService(token: IBinder?, bindIntent: Intent?) {
                val data: Parcel = Parcel.obtain()
                val reply: Parcel = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeStrongBinder(token)
                    if (bindIntent != null) {
                        data.writeInt(1)
                        bindIntent.writeToParcel(data, 0)
                    } else {
                        data.writeInt(0)
                    }
                    val key = !remote.transact(TRANSACTION_unbindService, data, reply, 0);
                    if (key) {
                        val failures = transactFailure
                    }
                    reply.readException()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            override fun isBound(token: IBinder?, bindIntent: Intent?): Boolean {
                val data: Parcel = Parcel.obtain()
                val reply: Parcel = Parcel.obtain()
                val _result: Boolean
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeStrongBinder(token)
                    if (bindIntent != null) {
                        data.writeInt(1)
                        bindIntent.writeToParcel(data, 0)
                    } else {
                        data.writeInt(0)
                    }
                    val key = !remote.transact(TRANSACTION_isBound, data, reply, 0);
                    if (key) {
                        val failures = transactFailure
                    }
                    reply.readException()
                    // Decoded the same way as bindService: a nonzero int means true.
                    _result = 0 != reply.readInt()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
                return _result
            }

            override fun setProcessState(processState: Int) {
                val data: Parcel = Parcel.obtain()
                val reply: Parcel = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    // processState is sent unchanged, with no validation.
                    data.writeInt(processState)
                    val key = !remote.transact(TRANSACTION_setProcessState, data, reply, 0);
                    if (key) {
                        val failures = transactFailure
                    }
                    reply.readException()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }


            override fun getPathForUri(uri: Uri?): String? {
                val data: Parcel = Parcel.obtain()
                val reply: Parcel = Parcel.obtain()
                val _result: String?
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    if (uri != null) {
                        data.writeInt(1)
                        uri.writeToParcel(data, 0)
                    } else {
                        data.writeInt(0)
                    }
                    val key = !remote.transact(TRANSACTION_getPathForUri, data, reply, 0);
                    if (key) {
                        val failures = transactFailure
                    }
                    reply.readException()
                    _result = reply.readString()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
                return _result
            }
        }
    }
}
