/*
 * Re-wraps the content providers ActivityThread already holds at setup, so calls to them pass
 * through FIContentProvider's proxy. For each distinct client record with a remote provider, it
 * swaps the provider in both the record and its holder, then moves the reference count entry to
 * the wrapped binder.
 */
package unnamed

import android.content.ContentProviderNative
import android.content.IContentProvider
import android.content.pm.ProviderInfo
import android.os.IBinder
import com.zenvolix.lib.abs.FHook
import com.zenvolix.lib.system.proxy.content.FIContentProvider

/**
 * Providers this process acquired before the hooks were in place bypass the getContentProvider
 * hook; this wraps each (FIContentProvider.getProxy, as a system provider) where ActivityThread
 * keeps them: the client record, its holder, and the reference count keyed by the binder.
 */
class ProviderHook private constructor() : FHook {
    override fun setup() {
        val thread = FieldAccessor.of(ActivityThreadHelper.currentActivityThread)
        val providers = thread.field("mProviderMap").get<Map<Any, Any>>()
        val refCounts = thread.field("mProviderRefCountMap").get<MutableMap<IBinder, Any>>()
        // The provider map stays locked for the whole pass.
        synchronized(providers) {
            // One record can sit under several keys, so distinct visits each record once.
            for (record in providers.values.distinct()) {
                val fields = FieldAccessor.of(record)
                // Providers that run in this process (mLocalProvider set) are left alone.
                if (fields.field("mLocalProvider").get<Any?>() != null) continue
                val provider = fields.field("mProvider").get<IContentProvider?>() ?: continue
                val binder = provider.asBinder()
                if (binder is ContentProviderBinder) continue
                val holder = fields.field("mHolder").get<Any?>() ?: continue
                val info = FieldAccessor.of(holder).field("info").get<ProviderInfo>()
                // true marks the provider as a system provider for the proxy.
                val wrapped = ContentProviderNative.asInterface(FIContentProvider.getProxy(binder, info, true))
                fields.field("mProvider").set(record, wrapped)
                FieldAccessor.of(holder).field("provider").set(holder, wrapped)
                // The count is re-keyed under the wrapped binder, following the provider now
                // stored in the record; when there was no entry, nothing is added.
                refCounts.remove(binder)?.let { refCounts[wrapped.asBinder()] = it }
            }
        }
    }

    companion object {
        private val instance = ProviderHook()

        @JvmStatic
        fun get(): FHook = instance
    }
}
