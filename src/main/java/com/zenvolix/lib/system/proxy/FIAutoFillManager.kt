/*
 * Intercepts autofill session starts. Every ComponentName argument is replaced with the component
 * that ActivityManagerService maps it to for the caller's user, and each swap is logged. The
 * edited arguments are then forwarded through getClientResult.
 */
package com.zenvolix.lib.system.proxy

import android.content.ComponentName
import com.zenvolix.lib.system.binder.FInvocationHandler
import com.zenvolix.lib.system.proxy.hook.ProxyMethod
import java.lang.reflect.Method
import unnamed.ActivityManagerServiceHolder
import unnamed.InvocationResultHook
import unnamed.Logger
import unnamed.MethodProxy
import unnamed.ProxyTarget
import unnamed.ServiceProxy

@ProxyTarget("android.view.autofill.IAutoFillManager")
class FIAutoFillManager : ServiceProxy() {

    @ProxyMethod("startSession")
    class StartSession : MethodProxy() {
        override fun hook(
            userSpace: FInvocationHandler.UserSpace,
            method: Method,
            args: Array<Any?>?,
            callBack: InvocationResultHook
        ): Any? {
            args?.let {
                for (i in it.indices) {
                    // Every position is scanned because the ComponentName's index is not fixed
                    // here. Null arguments and other types are left as they are.
                    if (it[i] != null && it[i] is ComponentName) {
                        val old = it[i]
                        it[i] = ActivityManagerServiceHolder
                            .getActivityManagerService()
                            .proxyComponent(it[i] as ComponentName, userSpace.userId)
                        Logger.log("FIAutoFillManager", "startSession: $old => ${it[i]}")
                    }
                }
            }
            return callBack.getClientResult(userSpace, method, args)
        }
    }
}
