/*
 * Server-side binder entry point that decodes four package operations from incoming parcels and
 * passes them on to the concrete service. On construction it attaches itself under the descriptor.
 * onTransact checks that descriptor, reads an optional FPackageSettings followed by integer
 * arguments, and calls the matching method on the subclass, which must be a
 * PackageInstallerService. It then writes a no-exception marker and an int result. Install
 * requests are answered here by running a signature check and then a permission check, and unknown
 * codes go to Binder.onTransact.
 */
package unnamed

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import com.zenvolix.lib.system.server.pm.FPackageSettings

abstract class PackageInstallerStub : Binder(), IInterface {
    companion object {
        /**
         * Callers must use the same descriptor and the same codes, FIRST_CALL_TRANSACTION plus 0
         * to 3. Otherwise requests fail enforceInterface or land on the wrong branch.
         */
        var descriptor = "com.zenvolix.lib.system.server.pm.IFPackageInstallerService"
        var Transaction_clearPackageData = (IBinder.FIRST_CALL_TRANSACTION + 0)
        var Transaction_setPackageBlocked = (IBinder.FIRST_CALL_TRANSACTION + 1)
        var Transaction_deletePackage = (IBinder.FIRST_CALL_TRANSACTION + 2)
        var Transaction_installPackage = (IBinder.FIRST_CALL_TRANSACTION + 3)
    }


    init {
        // Attaching lets queryLocalInterface on this binder return the object itself to callers in
        // the same process.
        this.attachInterface(this, descriptor)
    }

    override fun asBinder(): IBinder {
        return this
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Throws when reply is null, as it is for one-way transactions, so every code here expects
        // a two-way call.
        reply!!
        when (code) {
            INTERFACE_TRANSACTION -> {
                reply.writeString(descriptor)
                return true
            }

            Transaction_setPackageBlocked -> {
                data.enforceInterface(descriptor)
                val ps: FPackageSettings?
                if (data.readInt() != 0) {
                    ps = FPackageSettings.CREATOR.createFromParcel(data)
                } else {
                    ps = null
                }
                // blocked travels as an int, where any non-zero value means true.
                val blocked = data.readInt()
                val userId = data.readInt()
                // This cast throws ClassCastException unless the concrete subclass is a
                // PackageInstallerService.
                val result = (this as PackageInstallerService).setPackageBlocked(ps, blocked != 0, userId)
                reply.writeNoException()
                reply.writeInt(result)
                return true
            }

            Transaction_clearPackageData -> {
                data.enforceInterface(descriptor)
                val ps: FPackageSettings?
                if ((0 != data.readInt())) {
                    ps = FPackageSettings.CREATOR.createFromParcel(data)
                } else {
                    ps = null
                }
                val userId = data.readInt()
                val result = (this as PackageInstallerService).clearPackageData(ps, userId)
                reply.writeNoException()
                reply.writeInt(result)
                return true
            }

            Transaction_deletePackage -> {
                data.enforceInterface(descriptor)
                var ps: FPackageSettings?
                if ((0 != data.readInt())) {
                    ps = FPackageSettings.CREATOR.createFromParcel(data)
                } else {
                    ps = null
                }

                val userId = data.readInt()
                val result = (this as PackageInstallerService).deletePackage(ps, userId)
                reply.writeNoException()
                reply.writeInt(result)
                return true
            }

            Transaction_installPackage -> {
                data.enforceInterface(descriptor)
                val ps: FPackageSettings?
                if ((0 != data.readInt())) {
                    ps = FPackageSettings.CREATOR.createFromParcel(data)
                } else {
                    ps = null
                }
                // Install needs settings, so a 0 flag ends in a NullPointerException here instead
                // of a reply.
                ps!!

                val checkers = ArrayList<CleanupStep>()
                checkers.add(SignatureChecker())
                checkers.add(PermissionChecker())

                val opOption = ps.installOption
                var result = 0
                // stop at the first checker that returns a non-zero result
                for (checker in checkers) {
                    // Each step gets -1 as its third argument. result stays 0 only when both
                    // checks return 0.
                    result = checker.execute(ps, opOption, -1)
                    if (result != 0) {
                        break
                    }
                }
                reply.writeNoException()
                reply.writeInt(result)
                return true
            }
        }
        // Codes not handled above, such as ping or dump, get the default Binder handling.
        return super.onTransact(code, data, reply, flags)
    }
}
