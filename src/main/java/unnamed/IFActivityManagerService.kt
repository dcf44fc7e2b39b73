package unnamed

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * Binder contract of the virtual activity manager ("activity_manager"): code 1 launches an intent
 * for a user, code 2 starts an app's process ahead of its first activity.
 */
interface IFActivityManagerService : IInterface {
    fun launch(intent: Intent, userId: Int)

    fun preloadApplication(packageName: String, processName: String, userId: Int)

    abstract class Stub : Binder(), IFActivityManagerService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            when (code) {
                TRANSACTION_launch -> {
                    data.enforceInterface(DESCRIPTOR)
                    launch(Intent.CREATOR.createFromParcel(data), data.readInt())
                }
                TRANSACTION_preloadApplication -> {
                    data.enforceInterface(DESCRIPTOR)
                    preloadApplication(data.readString()!!, data.readString()!!, data.readInt())
                }
                else -> return super.onTransact(code, data, reply, flags)
            }
            reply?.writeNoException()
            return true
        }

        class Proxy(private val remote: IBinder) : IFActivityManagerService {
            override fun asBinder() = remote

            override fun launch(intent: Intent, userId: Int) = call(TRANSACTION_launch) {
                intent.writeToParcel(it, 0)
                it.writeInt(userId)
            }

            override fun preloadApplication(packageName: String, processName: String, userId: Int) =
                call(TRANSACTION_preloadApplication) {
                    it.writeString(packageName)
                    it.writeString(processName)
                    it.writeInt(userId)
                }

            private fun call(code: Int, write: (Parcel) -> Unit) = transactVoid(remote, DESCRIPTOR, code, write)
        }

        companion object {
            const val DESCRIPTOR = "com.zenvolix.lib.system.server.IFActivityManagerService"
            const val TRANSACTION_launch = IBinder.FIRST_CALL_TRANSACTION
            const val TRANSACTION_preloadApplication = IBinder.FIRST_CALL_TRANSACTION + 1

            @JvmStatic
            fun asInterface(binder: IBinder?): IFActivityManagerService? = binder?.let {
                it.queryLocalInterface(DESCRIPTOR) as? IFActivityManagerService ?: Proxy(it)
            }
        }
    }
}
