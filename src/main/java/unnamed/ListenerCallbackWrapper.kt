/*
 * Intercepts calls on an app's location listener before passing them to the base handler. Only
 * onLocationChanged with arguments is touched, and only while the location service reports a
 * virtual location for this user and package. In that case each Location argument, and each
 * element of a List argument, is replaced by the virtual location. All other calls pass through
 * unchanged.
 */
package unnamed

import android.location.Location
import com.zenvolix.lib.system.binder.FInvocationHandler
import java.lang.reflect.Method

/**
 * Runs the calls of a wrapped location listener (BaseBinderProxy) of the app of [userSpace]: while
 * the app has a virtual location, each location it is handed becomes that one.
 */
class ListenerCallbackWrapper(private val userSpace: FInvocationHandler.UserSpace) : FInvocationHandler() {
    override fun call(target: Any, method: Method, args: Array<out Any?>?): Any? {
        val helper = LocationHelper.get()
        if (method.name == "onLocationChanged" && args != null &&
            helper.isVirtualLocationEnabled(userSpace.userId, userSpace.packageName)
        ) {
            // With no stored location, the arguments stay as they are even while virtual location
            // is on.
            helper.getLocation(userSpace.userId, userSpace.packageName)?.let { virtual ->
                for (i in args.indices) {
                    when (val arg = args[i]) {
                        is Location -> (args as Array<Any?>)[i] = virtual.convert2SystemLocation()
                        // S and later hand a batch of locations
                        is List<*> -> (args as Array<Any?>)[i] = arg.map { virtual.convert2SystemLocation() }
                    }
                }
            }
        }
        // The arguments array is changed in place, so the base handler passes the replaced values
        // on.
        return super.call(target, method, args)
    }
}
