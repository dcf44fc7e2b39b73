/*
 * Marshals every interface method by reflection rather than by hand-written cases. The method list
 * holds all methods declared by the interface, sorted by name, and a method's index in that list
 * is its transaction code on both sides. Adding or renaming a method therefore shifts the codes of
 * the methods after it, and both ends need the same list. The stub reads one Parcel value per
 * parameter, invokes the method and writes the result. The proxy writes each argument as a Parcel
 * value and reads the result back according to the return type.
 */
package unnamed

import android.app.ActivityManager
import android.app.IServiceConnection
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable
import com.zenvolix.lib.common.AppConfig
import com.zenvolix.lib.common.am.PendingResultData
import com.zenvolix.lib.common.am.RunningAppProcesses
import com.zenvolix.lib.common.am.RunningServices
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Binder contract of the virtual activity manager ("activity_manager"). Each method is one
 * transaction: its code is FIRST_CALL_TRANSACTION plus its place in [Stub.METHODS] (the methods by
 * name), its arguments and result go as Parcel values.
 */
interface IFActivityManagerService : IInterface {
    fun launch(intent: Intent, userId: Int)

    fun preloadApplication(packageName: String, processName: String, userId: Int)

    fun startProcess(packageName: String, processName: String, userId: Int)

    fun startActivity(
        userId: Int, intent: Intent, resolvedType: String?, resultTo: IBinder?, resultWho: String?,
        requestCode: Int, flags: Int, options: Bundle?
    ): Int

    fun startActivities(
        userId: Int, intents: Array<Intent>?, resolvedTypes: Array<String>?, resultTo: IBinder?, options: Bundle?
    ): Int

    /** The client created the activity of [record] (an ActivityRecord) under [token]. */
    fun onActivityCreated(record: IBinder, token: IBinder)

    fun activityResumed(token: IBinder)

    fun activityPaused(token: IBinder)

    fun activityDestroyed(token: IBinder)

    fun finishActivity(token: IBinder)

    fun getTaskForActivity(token: IBinder, onlyRoot: Boolean, userId: Int): Int

    fun getTasks(maxNum: Int, packageName: String, userId: Int): List<ActivityManager.RunningTaskInfo>

    fun getCallingPackage(token: IBinder, userId: Int): String?

    fun getCallingActivity(token: IBinder, userId: Int): ComponentName?

    /** The host stub component that shows the virtual [component] of [userId], or the component itself. */
    fun proxyComponent(component: ComponentName, userId: Int): ComponentName

    fun getRunningAppProcessInfo(packageName: String, userId: Int): RunningAppProcesses

    fun getAppConfig(packageName: String, processName: String, userId: Int): AppConfig?

    fun getProviderBinder(info: ProviderInfo): IBinder?

    fun getServices(packageName: String, userId: Int): RunningServices

    fun startServiceAsync(intent: Intent, resolvedType: String?, userId: Int)

    fun bindService(intent: Intent, connection: IServiceConnection?, resolvedType: String?, userId: Int): Intent?

    fun stopService(intent: Intent, resolvedType: String?, userId: Int): Int

    /** stopSelf: the service [component] under [token] stops when [startId] is its last start. */
    fun publishService(component: ComponentName, token: IBinder, startId: Int, userId: Int)

    fun unbindService(connection: IServiceConnection, userId: Int)

    fun peekService(intent: Intent, resolvedType: String?, userId: Int): IBinder?

    fun getBroadcastIntent(intent: Intent, resolvedType: String?, userId: Int): Intent?

    fun dispatchBroadcast(intent: Intent, data: PendingResultData, userId: Int)

    fun saveIntentSender(sender: IBinder, packageName: String?, type: Int, intents: Array<Intent>, uid: Int, userId: Int)

    fun getPackageForIntentSender(sender: IBinder, userId: Int): String?

    fun getUidForIntentSender(sender: IBinder, userId: Int): Int

    fun sendIntentSender(sender: IBinder, userId: Int)

    abstract class Stub : Binder(), IFActivityManagerService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // Codes outside the list, such as INTERFACE_TRANSACTION, go to Binder's own handling.
            val method = METHODS.getOrNull(code - FIRST_CALL_TRANSACTION)
                ?: return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DESCRIPTOR)
            // Arguments are read in parameter order, the same order in which the proxy writes
            // them.
            val args = method.parameterTypes.map { readArg(data, it) }.toTypedArray()
            val result = try {
                method.invoke(this, *args)
            } catch (e: InvocationTargetException) {
                // The method's own exception is sent to the caller; a throwable that is not an
                // Exception, such as an Error, is wrapped in a RuntimeException.
                val cause = e.targetException
                // A one-way call has no reply to carry the exception, so it is rethrown here.
                reply?.writeException(cause as? Exception ?: RuntimeException(cause)) ?: throw cause
                return true
            }
            reply?.writeNoException()
            // An interface result is sent as its binder; a void method invokes to null, and a null
            // value is written.
            reply?.writeValue(if (result is IInterface) result.asBinder() else result)
            return true
        }

        /** Calls of the remote service: each method becomes its transaction. */
        class Proxy(private val remote: IBinder) : IFActivityManagerService by remoteCalls(remote) {
            override fun asBinder() = remote
        }

        companion object {
            const val DESCRIPTOR = "com.zenvolix.lib.system.server.IFActivityManagerService"

            @JvmField
            val METHODS: List<Method> = IFActivityManagerService::class.java.methods
                .filter { it.declaringClass == IFActivityManagerService::class.java }.sortedBy { it.name }

            @JvmStatic
            fun asInterface(binder: IBinder?): IFActivityManagerService? = binder?.let {
                // In the same process the local stub is returned as it is, so calls skip
                // parceling.
                it.queryLocalInterface(DESCRIPTOR) as? IFActivityManagerService ?: Proxy(it)
            }

            private fun remoteCalls(remote: IBinder) = java.lang.reflect.Proxy.newProxyInstance(
                IFActivityManagerService::class.java.classLoader, arrayOf(IFActivityManagerService::class.java),
                InvocationHandler { _, method, args -> call(remote, method, args) }
            ) as IFActivityManagerService

            private fun call(remote: IBinder, method: Method, args: Array<out Any?>?): Any? {
                // Object methods such as toString or hashCode run on the binder object instead of
                // going over the wire.
                if (method.declaringClass == Any::class.java) return method.invoke(remote, *args.orEmpty())
                val write = { data: Parcel -> args.orEmpty().forEach { data.writeValue(if (it is IInterface) it.asBinder() else it) } }
                // indexOf compares Methods with equals, so the Method the proxy receives finds its
                // place in METHODS; index 0 is sent as FIRST_CALL_TRANSACTION.
                return transact(remote, DESCRIPTOR, FIRST_CALL_TRANSACTION + METHODS.indexOf(method), write) {
                    readArg(it, method.returnType)
                }
            }

            /** A Parcel value as [type]: binders back to their interface, Parcelable arrays to typed arrays. */
            private fun readArg(parcel: Parcel, type: Class<*>): Any? {
                // For a void return nothing is read from the parcel.
                if (type == Void.TYPE) return null
                // This class's loader is used so that Parcelables of this library can be
                // unparcelled.
                val value = parcel.readValue(Stub::class.java.classLoader)
                return when {
                    // A binder for an interface parameter becomes that interface again through the
                    // nested Stub's asInterface, found by the name type$Stub.
                    value is IBinder && IInterface::class.java.isAssignableFrom(type) ->
                        Class.forName(type.name + "\$Stub").getMethod("asInterface", IBinder::class.java).invoke(null, value)
                    // readValue gives back an untyped Parcelable array for a typed one such as
                    // Intent[], so the elements are copied into a new array of the declared type.
                    value is Array<*> && type.isArray && !type.isInstance(value) ->
                        java.lang.reflect.Array.newInstance(type.componentType, value.size).also { a ->
                            value.forEachIndexed { i, v -> java.lang.reflect.Array.set(a, i, v) }
                        }
                    else -> value
                }
            }
        }
    }
}
