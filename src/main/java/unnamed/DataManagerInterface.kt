/*
 * Pairs a Binder stub, which unpacks two transactions and calls the abstract methods, with a proxy
 * that packs the same arguments for a remote binder. Both sides must keep one order: the userId
 * first, then the package name and output path for export, or just the input path for import. A
 * reply carries the no-exception marker followed by the parcelled result.
 */
package unnamed

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import com.zenvolix.lib.common.FMessageResult

/**
 * Binder contract of the data manager ("data_manager"): code 1 exports a package's data into a
 * zip, code 2 imports such a zip; each answers an FMessageResult.
 */
interface DataManagerInterface : IInterface {
    fun exportAppData(userId: Int, packageName: String, outFile: String): FMessageResult

    fun importAppData(userId: Int, inFile: String): FMessageResult

    abstract class DataManagerStub : Binder(), DataManagerInterface {
        init {
            // Lets queryLocalInterface hand this object to callers in the same process, so their
            // calls skip parcels.
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            val result = when (code) {
                TRANSACTION_exportAppData -> {
                    // Rejects a parcel that does not begin with the same DESCRIPTOR token.
                    data.enforceInterface(DESCRIPTOR)
                    // A null string throws here, before the method runs.
                    exportAppData(data.readInt(), data.readString()!!, data.readString()!!)
                }
                TRANSACTION_importAppData -> {
                    data.enforceInterface(DESCRIPTOR)
                    importAppData(data.readInt(), data.readString()!!)
                }
                else -> return super.onTransact(code, data, reply, flags)
            }
            // A one-way call has no reply parcel; the method has still run.
            reply?.writeNoException()
            reply?.let { result.writeToParcel(it, 0) }
            return true
        }

        class DataManagerProxy(private val remote: IBinder) : DataManagerInterface {
            override fun asBinder() = remote

            override fun exportAppData(userId: Int, packageName: String, outFile: String) = call(TRANSACTION_exportAppData) {
                it.writeInt(userId)
                it.writeString(packageName)
                it.writeString(outFile)
            }

            override fun importAppData(userId: Int, inFile: String) = call(TRANSACTION_importAppData) {
                it.writeInt(userId)
                it.writeString(inFile)
            }

            /**
             * Sends through the shared transact helper under this descriptor and reads the answer
             * back with createFromParcel.
             */
            private fun call(code: Int, write: (Parcel) -> Unit) =
                transact(remote, DESCRIPTOR, code, write, FMessageResult::createFromParcel)
        }

        companion object {
            const val DESCRIPTOR = "com.zenvolix.lib.system.server.data.IFDataManagerService"
            /**
             * Codes are positional: export is the first call code and import the next one; the
             * stub's when uses the same constants.
             */
            const val TRANSACTION_exportAppData = IBinder.FIRST_CALL_TRANSACTION
            const val TRANSACTION_importAppData = IBinder.FIRST_CALL_TRANSACTION + 1
        }
    }
}
