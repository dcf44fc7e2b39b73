/*
 * Wraps a content-provider binder in the base proxy. On each incoming transaction it may first
 * replace the calling identity, then passes the call unchanged to the base onTransact.
 */
package unnamed

import android.os.Binder
import android.os.IBinder
import android.os.Parcel

import com.zenvolix.lib.FCore
import com.zenvolix.lib.system.proxy.content.FIContentProvider
import com.zenvolix.lib.utils.compat.BuildCompat
import com.zenvolix.mirror.android.content.AttributionSourceContext

import top.niunaijun.blackreflection.utils.ClassUtil

class ContentProviderBinder(
    iBinder: IBinder,
    interfaceName: String?,
    descriptor: String?,
    customInvocation: FIContentProvider
) : BaseBinderProxy(iBinder, interfaceName, descriptor, customInvocation) {

    val provider = customInvocation

    /**
     * Computed once per binder: true only when BuildCompat.isS() holds and the
     * AttributionSourceContext mirror class resolves.
     */
    private val attributionReady: Boolean by lazy {
        BuildCompat.isS() && ClassUtil.classReady(AttributionSourceContext::class.java) != null
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (attributionReady) {
            // Runs only in a virtual uid. The caller's pid is mapped through resolveUserSpace to
            // its fuid.
            FCore.get().takeIf(FCore::isVirtualUid)?.let {
                val pid = resolveCallingPid()
                val uid = VirtualBinder.resolveUserSpace(pid).fuid
                // Packs the uid into the high 32 bits and the pid into the low 32. For example,
                // uid 10050 and pid 1234 give (10050 shl 32) or 1234, the token layout that
                // restoreCallingIdentity expects.
                Binder.restoreCallingIdentity(uid.toLong() shl 32 or pid.toLong())
            }
        }
        LogUtils.log("FContentProviderBinder", "onTransact: ${provider.providerInfo} $code")
        return super.onTransact(code, data, reply, flags)
    }
}
