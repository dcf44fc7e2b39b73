/*
 * Resolves the calling process's UserSpace by pid before choosing a path. A hook receives this
 * handler, so it can reach the real service, the client relay or the replacing path.
 */
package unnamed

import android.os.Binder
import android.os.IInterface
import com.zenvolix.lib.system.binder.FInvocationHandler
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

/**
 * Behind the interface proxy of a swapped service (ProxyBinder): a call goes to the first hook
 * that takes its method (ServiceProxyRegistry), with the caller's UserSpace; any other call goes
 * to the real service with the app's package and uid replaced by the host's.
 * [server] is the real service called from this process; [clientBinder] the same service called
 * from the app's own process (the relay it sent along).
 */
class BinderInvocationHandler(
    private val server: IInterface,
    @JvmField val clientBinder: IInterface
) : FInvocationHandler(), InvocationHandler, InvocationResultHook {

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        // Methods declared by Object go to call with this handler as the target, before any
        // UserSpace is resolved or any hook is searched.
        if (method.declaringClass == Any::class.java) return call(this, method, args)
        val userSpace = VirtualBinder.resolveUserSpace(Binder.getCallingPid())
        // Hooks are found by the name of the interface that declares the method. The first one
        // whose shouldHook accepts the method wins, so the order of the hooks matters.
        val hook = ServiceProxy.instance.find(method.declaringClass.name).firstOrNull { it.shouldHook(method) }
            ?: return getResultAndReplace(userSpace, method, args)
        return hook.handleCall(userSpace, method, args, this)
    }

    /** Our own wrappers among args become the binders they wrap, before args leave for a service. */
    fun sanitizeArgs(args: Array<out Any?>?) {
        if (args == null) return
        for (i in args.indices) {
            when (val a = args[i]) {
                is ProxyBinder -> (args as Array<Any?>)[i] = a.realBinder
                is BaseBinderProxy -> (args as Array<Any?>)[i] = a.realBinder
                else -> {}
            }
        }
    }

    override fun getClientResult(userSpace: FInvocationHandler.UserSpace, method: Method, args: Array<out Any?>?): Any? =
        call(clientBinder, method, args)

    override fun getResult(userSpace: FInvocationHandler.UserSpace, method: Method, args: Array<out Any?>?): Any? =
        call(server, method, args)

    /**
     * Package and uid are replaced in the same array the caller passed, before the real service is
     * called.
     */
    override fun getResultAndReplace(userSpace: FInvocationHandler.UserSpace, method: Method, args: Array<out Any?>?): Any? {
        replaceAppPkg(userSpace, args)
        replaceUid(userSpace, args)
        return getResult(userSpace, method, args)
    }
}
