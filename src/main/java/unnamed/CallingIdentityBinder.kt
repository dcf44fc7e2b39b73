package unnamed

import android.os.Binder
import android.os.IBinder
import android.os.Parcel

import com.zenvolix.lib.FCore
import com.zenvolix.lib.system.binder.FInvocationHandler

class CallingIdentityBinder(
    iBinder: IBinder,
    interfaceName: String? = iBinder.interfaceDescriptor,
    descriptor: String? = iBinder.interfaceDescriptor,
    customInvocation: FInvocationHandler
) : BaseBinderProxy(iBinder, interfaceName, descriptor, customInvocation) {

    /**
     * This is evaluated once, on first transaction, and then reused.
     */
    val callingIdentityFix: Boolean by lazy(SupportCheck)

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // The identity is rewritten only where SupportCheck passes and the process runs under a
        // virtual uid.
        if (callingIdentityFix && FCore.get().isVirtualUid()) {
            val callingPid = resolveCallingPid()
            // For uid 10050 and pid 1234, the token is (10050 shl 32) or 1234.
            val uid = VirtualBinder.resolveUserSpace(callingPid).uid

            // pack the resolved uid into the upper 32 bits and the pid into the lower bits
            Binder.restoreCallingIdentity(uid.toLong().shl(32) or callingPid.toLong())
        }
        return super.onTransact(code, data, reply, flags)
    }
}
