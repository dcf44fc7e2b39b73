/*
 * Stands in for a service binder: each incoming transaction first sets the calling identity, then
 * runs through a local binder whose real interface is a reflection Proxy driven by
 * BinderInvocationHandler, or goes straight to the client binder when that proxy can't be built.
 * The setup is lazy and chained: proxyInterface forces interfaceProxy, which needs proxyHandler,
 * and installs the proxy into localBinder through setRealInterface. Descriptor, ping, liveness,
 * dump and death-link calls go to realBinder. The companion holds the per-thread transaction code
 * and a set of transaction keys shared by all instances.
 */
package unnamed

import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.SharedMemory

import androidx.annotation.RequiresApi

import com.zenvolix.lib.FCore
import com.zenvolix.lib.utils.compat.BuildCompat

import java.io.FileDescriptor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.lang.reflect.UndeclaredThrowableException

/**
 * Binder that routes transactions through a local binder backed by a proxy interface,
 * falling back to the client binder when no proxy is available.
 */
class ProxyBinder(
    val realBinder:IBinder,
    private val clientBinder:IBinder,
    private val descriptor:String?,
    private val interfaceClassName: String?
):VirtualBinder(){
    /**
     * Created from descriptor by createLocalBinder on first use and reused after that.
     */
    val localBinder by lazy {
       createLocalBinder(descriptor)
    }

    /**
     * Non-null only when both realBinder and clientBinder yield an interface for descriptor; the
     * handler receives the server interface first and the client second.
     */
    private val proxyHandler by lazy {
        //server binder
        asInterfaceOrNull(realBinder, descriptor)?.let { serverInterface ->
            //client binder
            asInterfaceOrNull(clientBinder, descriptor)?.let { clientInterface ->
                BinderInvocationHandler(serverInterface, clientInterface)
            }
        }
    }


    /** The interface proxy whose calls go to the hooks (BinderInvocationHandler). */
    val interfaceProxy: IInterface? by lazy {
        // A null class name or a null handler makes the proxy null; an unknown class name makes
        // Class.forName throw.
        val interfaceClass = Class.forName(interfaceClassName ?: return@lazy null)
        Proxy.newProxyInstance(interfaceClass.classLoader, arrayOf(interfaceClass), proxyHandler ?: return@lazy null) as IInterface
    }

    // On failure the value is null, so transactions go to the client binder
    private val proxyInterface: Any? by lazy {
        if (descriptor==null) return@lazy null

        val className = interfaceClassName ?: return@lazy null
        return@lazy try {
            val interfaceClass = Class.forName(className)
            // A null interfaceProxy throws here and is caught below, which leaves proxyInterface
            // null.
            val proxy = interfaceProxy!!
            // localBinder must declare setRealInterface taking exactly this interface type, or the
            // lookup throws and the fallback applies.
            localBinder.javaClass.getDeclaredMethod(
                "setRealInterface",
                interfaceClass,
            ).invoke(
                localBinder,
                proxy,
            )

            return@lazy proxy
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    init {
        // Registers the binder pair with ServiceProxy during construction, before any transaction
        // can arrive.
        ServiceProxy.instance.hook(realBinder, clientBinder, descriptor)
    }

    override fun getInterfaceDescriptor(): String? {
        return realBinder.interfaceDescriptor
    }

    override fun pingBinder(): Boolean {
        return realBinder.pingBinder()
    }

    override fun isBinderAlive(): Boolean {
        return realBinder.isBinderAlive
    }

    @RequiresApi(Build.VERSION_CODES.O_MR1)
    override fun onTransact(
        code: Int,
        data: Parcel,
        reply: Parcel?,
        flags: Int
    ): Boolean {
        return try {
            val callingPid = resolveCallingPid()
            // Reading proxyInterface here triggers the whole lazy setup on the first transaction.
            if(proxyInterface != null && proxyHandler != null){
                // calling identity: uid in the high 32 bits, pid in the low 32 bits
                if (FCore.get().isVirtualUid()){
                    //client: is virtual pkg
                    val from = resolveUserSpace(callingPid)
                    // For example, pid 1234 and uid 10057 give (10057 shl 32) or 1234.
                    Binder.restoreCallingIdentity(callingPid.toLong().or(from.uid.toLong().shl(32)))
                }else{
                    //use the host's uid
                    Binder.restoreCallingIdentity(callingPid.toLong() or (FCore.hostUid.toLong() shl 32))
                }
                // Lets code further down this thread read the transaction code; it is cleared in
                // finally.
                currentCode.set(code)
                val transactKey = "${interfaceClassName}-${code}"
                // The shared-memory path runs only with a reply parcel, on Oreo or later, when
                // interfaceClassName is the literal "disable", and while the key is unrecorded.
                return if (reply != null && BuildCompat.isOreo()
                    && """disable""" == interfaceClassName && !transactKeys.contains(transactKey)
                ) {
                    val copy = Parcel.obtain()
                    // The call writes into a scratch parcel whose bytes are then copied into
                    // SharedMemory.
                    val handled = localBinder.transact(code, data, copy, flags)
                    val failure = try {
                        val marshall = copy.marshall()
                        if (marshall != null && marshall.isNotEmpty()) {
                            // Replies under 500 bytes record the key, so later calls with the same
                            // class and code use the direct path.
                            if (marshall.size < 500) {
                                transactKeys.add(transactKey)
                            }
                            val sharedMemory = SharedMemory.create(interfaceClassName, marshall.size)
                            val byteBuffer = sharedMemory.mapReadWrite()
                            byteBuffer.put(marshall, 0, marshall.size)
                            // The reply holds a marker int followed by the SharedMemory
                            // descriptor, and is rewound to position 0.
                            reply.writeInt(78901)
                            sharedMemory.writeToParcel(reply, 0)
                            reply.setDataPosition(0)
                            SharedMemory.unmap(byteBuffer)
                        }
                        copy.recycle()
                        null
                    } catch (th: Throwable) {
                        th
                    }
                    // On any failure the key is recorded and the transaction is repeated straight
                    // into the real reply.
                    if (failure != null) {
                        transactKeys.add(transactKey)
                        copy.recycle()
                        return localBinder.transact(code, data, reply, flags)
                    }
                    // When the scratch reply was empty, reply is left unwritten and only the
                    // transact result is returned.
                    return handled
                } else {
                    localBinder.transact(code, data, reply, flags)
                }
            }
            // Reached only when the proxy interface or handler is unavailable.
            clientBinder.transact(code, data, reply, flags)
        } catch (e: Throwable) {
            LogUtils.e("FBinder", "Server onTransact exception")
            StackTraceFilter.logIfNotIgnored(e)
            if (e.cause != null) {
                // Unwraps reflection wrappers, so InvocationTargetException around
                // UndeclaredThrowableException around an IOException yields the IOException; a
                // null cause ends the loop.
                var cause: Throwable = e.cause!!
                while (cause is InvocationTargetException || cause is UndeclaredThrowableException) {
                    cause = cause.cause ?: break
                }
                if (reply != null) {
                    reply.writeException(SecurityException(cause))
                }
            } else {
                if (reply != null) {
                    reply.writeException(SecurityException(e))
                }
            }
            // Returns true so the caller reads the written SecurityException instead of seeing a
            // failed transaction.
            true
        } finally {
            currentCode.remove()
        }    }

    override fun queryLocalInterface(descriptor: String): IInterface? {
        // Always null, so callers in this process can never skip onTransact by using a local
        // interface.
        return null
    }

    override fun dump(
        fd: FileDescriptor,
        args: Array<out String?>?
    ) {
        realBinder.dump(fd, args)
    }

    override fun dumpAsync(
        fd: FileDescriptor,
        args: Array<out String?>?
    ) {
        realBinder.dumpAsync(fd, args)
    }

    override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) {
        realBinder.linkToDeath(recipient,flags)
    }

    override fun unlinkToDeath(recipient: IBinder.DeathRecipient, flags: Int): Boolean {
       return realBinder.unlinkToDeath(recipient,flags)
    }

    companion object{
         /**
          * Shared across every instance; this class only adds keys to it and never removes any.
          */
         var transactKeys:MutableSet<String> = HashSet<String>()
         val currentCode: ThreadLocal<Int> = ThreadLocal()
    }

}
