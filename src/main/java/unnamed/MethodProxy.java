/*
 * Base for the replacement of one binder method: hook gets the caller's user space, the reflected
 * method and its arguments, and callBack for reaching the real call.
 */
package unnamed;

import com.zenvolix.lib.system.binder.FInvocationHandler;

import java.lang.reflect.Method;

/**
 * The answer to one binder method (named by its class's @ProxyMethod). What hook returns is the
 * method's result; callBack reaches the real service. Written in Java so that the hooks may declare
 * args as Array&lt;Any?&gt;, Array&lt;Any&gt; or Array&lt;out Any?&gt;.
 */
public abstract class MethodProxy {
    public abstract Object hook(FInvocationHandler.UserSpace userSpace, Method method, Object[] args, InvocationResultHook callBack);
}
