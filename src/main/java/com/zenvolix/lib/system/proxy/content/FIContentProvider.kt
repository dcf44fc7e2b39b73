/*
 * Builds the binder a virtual app uses for a content provider. getProxy wraps the real binder with
 * an FIContentProvider handler. Each call then passes through call, which for system or host
 * providers rewrites the caller identity before invoking the real method. getProviderName serves
 * generated forwarder code by walking from its real field to this handler.
 */
package com.zenvolix.lib.system.proxy.content

import android.content.AttributionSourceState
import android.content.pm.ProviderInfo
import android.os.Binder
import android.os.IBinder
import com.zenvolix.lib.FCore
import com.zenvolix.lib.system.binder.FInvocationHandler
import com.zenvolix.mirror.android.content.AttributionSourceContext
import top.niunaijun.blackreflection.utils.ClassUtil
import unnamed.BaseBinderProxy
import unnamed.ContentProviderBinder
import unnamed.FieldAccessor
import unnamed.VirtualBinder
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * The calls of a virtual app on a provider it got through getContentProvider. A provider of the
 * host or the system ([fromSystem]) is told the host as caller: the AttributionSource carries the
 * host's uid and package, and the app's package name in args becomes the host's. A provider of
 * another virtual app gets the calls unchanged.
 */
class FIContentProvider(
    @JvmField val providerInfo: ProviderInfo?,
    private val fromSystem: Boolean
) : FInvocationHandler() {

    override fun call(target: Any, method: Method, args: Array<out Any?>?): Any? {
        if (fromSystem && args != null) {
            val attributionSourceClass = ClassUtil.classReady(AttributionSourceContext::class.java)
            // Matches the exact AttributionSource class, not subclasses, and edits each such
            // argument in place with the host uid.
            args.forEach { if (it != null && it.javaClass == attributionSourceClass) fixAttributionSourceState(it, FCore.getHostUid()) }
            // The package name to swap is that of the virtual app resolved from the calling pid.
            replaceAppPkg(VirtualBinder.resolveUserSpace(Binder.getCallingPid()), args)
        }
        return super.call(target, method, args)
    }

    companion object {
        private const val DESCRIPTOR = "android.content.IContentProvider"

        /** The binder a virtual app gets in place of [provider]. */
        @JvmStatic
        fun getProxy(provider: IBinder, info: ProviderInfo, fromSystem: Boolean): IBinder =
            ContentProviderBinder(provider, DESCRIPTOR, provider.interfaceDescriptor, FIContentProvider(info, fromSystem))

        /** ContentProviderNative.getProviderName of a generated provider forwarder (called from its dex). */
        @JvmStatic
        fun getProviderName(forwarder: Any): String {
            val real = FieldAccessor.of(forwarder).field("real").get<Any>()
            // Throws ClassCastException when the forwarder's real object is not a proxy backed by
            // an FIContentProvider.
            val provider = (Proxy.getInvocationHandler(real) as BaseBinderProxy.Calls).handler as FIContentProvider
            return provider.providerInfo?.name ?: ""
        }

        /** Makes the AttributionSource [source] (or its AttributionSourceState) name [uid] and the host's package. */
        @JvmStatic
        fun fixAttributionSourceState(source: Any, uid: Int) {
            val state = source as? AttributionSourceState
                ?: FieldAccessor.of(source).field("mAttributionSourceState").get<AttributionSourceState>()
            state.uid = uid
            state.packageName = FCore.hostPkg
        }
    }
}
