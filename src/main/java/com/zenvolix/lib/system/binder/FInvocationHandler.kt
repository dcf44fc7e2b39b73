/*
 * Gives binder proxies one place to run an intercepted call on the real object. It also has
 * helpers that swap the virtual app's package name or uid for the host's inside an argument array.
 * A subclass edits args in place and then defers to the base call.
 */
package com.zenvolix.lib.system.binder

import com.zenvolix.lib.FCore
import unnamed.IFActivityThread
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Runs the calls of a wrapped binder interface (BaseBinderProxy) on the real one; subclasses
 * rewrite arguments or results on the way.
 */
open class FInvocationHandler {

    /** Calls [method] on [target], throwing what the method threw. */
    open fun call(target: Any, method: Method, args: Array<out Any?>?): Any? = try {
        // Reflection proxies pass null args for a no-argument method, so null becomes an empty
        // array for the spread.
        method.invoke(target, *(args ?: emptyArray()))
    } catch (e: InvocationTargetException) {
        // Rethrows the method's own exception rather than the reflection wrapper, so proxy callers
        // see what the real interface threw.
        throw e.targetException
    }

    /** Who makes a binder call: the virtual app, its process and slot, and its uids. */
    class UserSpace {
        var packageName: String = ""
        var processName: String = ""
        /** The virtual user; -1 for a caller that is no virtual app. */
        var userId = 0
        /** The process slot `:sc<fpid>`. */
        var fpid = 0
        /** The app's virtual uid. */
        var uid = 0
        /** The real uid of the process. */
        var fuid = 0
        var activityThread: IFActivityThread? = null
        var callingPid = 0

        override fun toString() = "UserSpace($packageName/$processName u$userId fpid=$fpid uid=$uid fuid=$fuid pid=$callingPid)"
    }

    companion object {
        /** Puts the host's package name where args name the virtual app's package. */
        @JvmStatic
        fun replaceAppPkg(userSpace: UserSpace, args: Array<out Any?>?) {
            // An empty name is skipped; otherwise every empty string argument would be replaced.
            if (args == null || userSpace.packageName.isEmpty()) return
            for (i in args.indices) {
                // Writes through an unchecked cast into the caller's own array. Only top-level
                // arguments equal to the name match.
                if (args[i] == userSpace.packageName) (args as Array<Any?>)[i] = FCore.hostPkg
            }
        }

        /** Puts the host's uid where args carry the virtual app's uid. */
        @JvmStatic
        fun replaceUid(userSpace: UserSpace, args: Array<out Any?>?) {
            if (args == null || userSpace.uid <= 0 || userSpace.uid == FCore.hostUid) return
            for (i in args.indices) {
                // Only boxed Integer arguments equal the Int uid, so a Long holding the same
                // number stays unchanged.
                if (args[i] == userSpace.uid) (args as Array<Any?>)[i] = FCore.hostUid
            }
        }

        /** The first argument that is a [type], or null. */
        @JvmStatic
        fun getFirstParam(args: Array<out Any?>?, type: Class<*>): Any? = args?.firstOrNull { type.isInstance(it) }
    }
}
