/*
 * Wraps a binder so its transactions can be intercepted. The first transaction builds a local
 * binder once from the generated forwarder of the interface. A reflective proxy of the interface,
 * whose calls go through the callback to the real interface, is set into that local binder, and
 * every later transaction is sent there. Liveness, death links and dump always go to the real
 * binder.
 */
package unnamed

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import com.zenvolix.lib.system.binder.FInvocationHandler
import java.io.FileDescriptor
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Stands in for [realBinder]. With a [callback], a transaction is decoded by the generated forwarder
 * of [interfaceName] and each call runs through the callback on the way to the real interface;
 * without one, or when no forwarder exists, it goes to [realBinder] unchanged.
 */
open class BaseBinderProxy(
    @JvmField val realBinder: IBinder,
    private val interfaceName: String? = realBinder.interfaceDescriptor,
    private val descriptor: String? = realBinder.interfaceDescriptor,
    private val callback: FInvocationHandler? = null
) : VirtualBinder() {

    /**
     * Built at most once. Any failure is logged and leaves null: a missing class, no interface
     * from asInterfaceOrNull, or no forwarder or setRealInterface method. After that the real
     * binder carries every call, with no retry.
     */
    private val localBinder: Binder? by lazy {
        val handler = callback ?: return@lazy null
        try {
            val cls = Class.forName(interfaceName!!)
            val real = asInterfaceOrNull(realBinder, interfaceName)!!
            val proxy = Proxy.newProxyInstance(cls.classLoader, arrayOf(cls), Calls(handler, real))
            createLocalBinder(interfaceName).also { it.javaClass.getDeclaredMethod("setRealInterface", cls).invoke(it, proxy) }
        } catch (e: Throwable) {
            LogUtils.e("BaseBinderProxy", "calls of $interfaceName go unchanged", e)
            null
        }
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
        (localBinder ?: realBinder).transact(code, data, reply, flags)

    override fun getInterfaceDescriptor(): String? = descriptor

    /**
     * Returning null gives in-process callers no direct interface, so every call goes through
     * onTransact.
     */
    override fun queryLocalInterface(descriptor: String): IInterface? = null

    override fun pingBinder(): Boolean = realBinder.pingBinder()

    override fun isBinderAlive(): Boolean = realBinder.isBinderAlive

    override fun dump(fd: FileDescriptor, args: Array<out String?>?) = realBinder.dump(fd, args)

    override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) = realBinder.linkToDeath(recipient, flags)

    override fun unlinkToDeath(recipient: IBinder.DeathRecipient, flags: Int): Boolean = realBinder.unlinkToDeath(recipient, flags)

    /** The interface proxy's handler: [handler]'s call on [real]. */
    class Calls(@JvmField val handler: FInvocationHandler, private val real: Any) : InvocationHandler {
        // The handler gets the real interface rather than the proxy, so the call reaches the
        // service instead of coming back into the proxy.
        override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = handler.call(real, method, args)
    }
}
