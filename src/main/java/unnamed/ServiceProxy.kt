/*
 * Builds, once per hook object, a table from method name to MethodProxy, and sends each
 * intercepted call to the entry for its method's name.
 */
package unnamed

import com.zenvolix.lib.system.binder.FInvocationHandler
import com.zenvolix.lib.system.proxy.hook.ProxyMethod
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * The hooks of one binder interface (@ProxyTarget): one MethodProxy per method, taken from the
 * nested @ProxyMethod classes of this class and of its @HookTarget class (its own win).
 */
open class ServiceProxy {

    private val methods: Map<String, MethodProxy> by lazy {
        val target: Class<*>? = javaClass.getAnnotation(HookTarget::class.java)?.value?.java
        val classes: List<Class<*>> = target?.declaredClasses.orEmpty().toList() + javaClass.declaredClasses
        classes.filter { MethodProxy::class.java.isAssignableFrom(it) && !Modifier.isAbstract(it.modifiers) }
            .mapNotNull { c ->
                c.getAnnotation(ProxyMethod::class.java)?.let { it.value to c.getDeclaredConstructor().newInstance() as MethodProxy }
            }.toMap()
    }

    /**
     * Matching is by name only, so every overload of a name goes to the same MethodProxy.
     */
    open fun shouldHook(method: Method): Boolean = methods.containsKey(method.name)

    /**
     * Call this only for methods shouldHook accepted, because getValue throws for a name that has
     * no entry.
     */
    open fun handleCall(
        userSpace: FInvocationHandler.UserSpace,
        method: Method,
        args: Array<out Any?>?,
        callBack: InvocationResultHook
    ): Any? = methods.getValue(method.name).hook(userSpace, method, args, callBack)

    companion object {
        // Lets Java code reach the registry as ServiceProxy.instance.
        @JvmField
        val instance = ServiceProxyRegistry
    }
}
