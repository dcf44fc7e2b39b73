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
 * Stands in for [iBinder]. With a [callback], a transaction is decoded by the generated forwarder
 * of [interfaceName] and each call runs through the callback on the way to the real interface;
 * without one, or when no forwarder exists, it goes to [iBinder] unchanged.
 */
open class BaseBinderProxy(
    @JvmField val iBinder: IBinder,
    private val interfaceName: String? = iBinder.interfaceDescriptor,
    private val descriptor: String? = iBinder.interfaceDescriptor,
    private val callback: FInvocationHandler? = null
) : VirtualBinder() {

    private val localBinder: Binder? by lazy {
        val handler = callback ?: return@lazy null
        try {
            val cls = Class.forName(interfaceName!!)
            val real = asInterfaceOrNull(iBinder, interfaceName)!!
            val proxy = Proxy.newProxyInstance(cls.classLoader, arrayOf(cls), Calls(handler, real))
            createLocalBinder(interfaceName).also { it.javaClass.getDeclaredMethod("setRealInterface", cls).invoke(it, proxy) }
        } catch (e: Throwable) {
            LogUtils.e("BaseBinderProxy", "calls of $interfaceName go unchanged", e)
            null
        }
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
        (localBinder ?: iBinder).transact(code, data, reply, flags)

    override fun getInterfaceDescriptor(): String? = descriptor

    override fun queryLocalInterface(descriptor: String): IInterface? = null

    override fun pingBinder(): Boolean = iBinder.pingBinder()

    override fun isBinderAlive(): Boolean = iBinder.isBinderAlive

    override fun dump(fd: FileDescriptor, args: Array<out String?>?) = iBinder.dump(fd, args)

    override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) = iBinder.linkToDeath(recipient, flags)

    override fun unlinkToDeath(recipient: IBinder.DeathRecipient, flags: Int): Boolean = iBinder.unlinkToDeath(recipient, flags)

    /** The interface proxy's handler: [handler]'s call on [real]. */
    class Calls(@JvmField val handler: FInvocationHandler, private val real: Any) : InvocationHandler {
        override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = handler.call(real, method, args)
    }
}
