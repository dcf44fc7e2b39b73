/*
 * Answers getMySessions with a one-element ParceledListSlice holding a newly built SessionInfo,
 * marked active and carrying the user space's package name.
 */
package com.zenvolix.lib.system.proxy

import com.zenvolix.lib.system.binder.FInvocationHandler
import com.zenvolix.lib.system.proxy.hook.ProxyMethod
import com.zenvolix.mirror.android.content.pm.PackageInstallerSessionInfoContext
import com.zenvolix.mirror.android.content.pm.PackageInstallerSessionInfoStatic
import com.zenvolix.mirror.android.content.pm.ParceledListSliceStatic
import java.lang.reflect.Method
import top.niunaijun.blackreflection.BlackReflection
import unnamed.InvocationResultHook
import unnamed.MethodProxy
import unnamed.ProxyTarget
import unnamed.ServiceProxy

@ProxyTarget("android.content.pm.IPackageInstaller")
class FIPackageInstaller : ServiceProxy() {

    @ProxyMethod("getMySessions")
    class GetMySessions : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any>?,
            callBack: InvocationResultHook
        ): Any? {
            // The SessionInfo is made with its no-argument constructor and its fields are set
            // through reflection; a fresh object is built on each call, the call's arguments are
            // ignored, and callBack is never used.
            val info = BlackReflection.create(PackageInstallerSessionInfoStatic::class.java, null, false)._new()
            val context = BlackReflection.create(
                PackageInstallerSessionInfoContext::class.java, info, false
            )

            context._set_active(true)
            context._set_appPackageName(userSpace.packageName)
            // IPackageInstaller.getMySessions answers a ParceledListSlice of SessionInfo
            return BlackReflection.create(ParceledListSliceStatic::class.java, null, false)._new(listOf(info))
        }
    }
}
