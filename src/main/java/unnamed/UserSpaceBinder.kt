/*
 * Each call's arguments go through replaceAppPkg and then replaceUid before the inherited call
 * handles them.
 */
package unnamed

import com.zenvolix.lib.system.binder.FInvocationHandler
import java.lang.reflect.Method

/** Runs the calls of a wrapped binder for the app of [userSpace]: its package and uid become the host's. */
class UserSpaceBinder(private val userSpace: FInvocationHandler.UserSpace) : FInvocationHandler() {
    override fun call(target: Any, method: Method, args: Array<out Any?>?): Any? {
        replaceAppPkg(userSpace, args)
        replaceUid(userSpace, args)
        return super.call(target, method, args)
    }
}
