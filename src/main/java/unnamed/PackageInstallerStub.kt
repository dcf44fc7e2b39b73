package unnamed

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import com.zenvolix.lib.system.server.pm.FPackageSettings

/**
 * Transaction codes are offsets from FIRST_CALL_TRANSACTION. A caller must use the same numbering
 * and descriptor.
 */
abstract class PackageInstallerStub : Binder(), IInterface {
    companion object {
        var descriptor = "com.zenvolix.lib.system.server.pm.IFPackageInstallerService"
        var Transaction_clearPackageData = (IBinder.FIRST_CALL_TRANSACTION + 0)
        var Transaction_setPackageBlocked = (IBinder.FIRST_CALL_TRANSACTION + 1)
        var Transaction_deletePackage = (IBinder.FIRST_CALL_TRANSACTION + 2)
        var Transaction_installPackage = (IBinder.FIRST_CALL_TRANSACTION + 3)
    }


    init {
        this.attachInterface(this, descriptor)
    }

    override fun asBinder(): IBinder {
        return this
    }

    /**
     * Each argument is preceded by an int flag, and a non-zero flag means an FPackageSettings
     * follows. The handlers cast this to PackageInstallerService, so a subclass of any other type
     * fails with ClassCastException.
     */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        reply!!
        when (code) {
            INTERFACE_TRANSACTION -> {
                reply.writeString(descriptor)
                return true
            }

            Transaction_setPackageBlocked -> {
                data.enforceInterface(descriptor)
                val _arg0: FPackageSettings?
                if (data.readInt() != 0) {
                    _arg0 = FPackageSettings.CREATOR.createFromParcel(data)
                } else {
                    _arg0 = null
                }
                // The next int is read as a boolean (non-zero means true), and the int after it is
                // passed on as the third argument.
                val _arg0_ = data.readInt()
                val _arg2_ = data.readInt()
                val result = (this as PackageInstallerService).setPackageBlocked(_arg0, _arg0_ != 0, _arg2_)
                reply.writeNoException()
                reply.writeInt(result)
                return true
            }

            Transaction_clearPackageData -> {
                data.enforceInterface(descriptor)
                val _arg0: FPackageSettings?
                if ((0 != data.readInt())) {
                    _arg0 = FPackageSettings.CREATOR.createFromParcel(data)
                } else {
                    _arg0 = null
                }
                val _arg2_ = data.readInt()
                val result = (this as PackageInstallerService).clearPackageData(_arg0, _arg2_)
                reply.writeNoException()
                reply.writeInt(result)
                return true
            }

            Transaction_deletePackage -> {
                data.enforceInterface(descriptor)
                var _arg0: FPackageSettings?
                if ((0 != data.readInt())) {
                    _arg0 = FPackageSettings.CREATOR.createFromParcel(data)
                } else {
                    _arg0 = null
                }

                val _arg2_ = data.readInt()
                val result = (this as PackageInstallerService).deletePackage(_arg0, _arg2_)
                reply.writeNoException()
                reply.writeInt(result)
                return true
            }

            Transaction_installPackage -> {
                data.enforceInterface(descriptor)
                val _arg0: FPackageSettings?
                if ((0 != data.readInt())) {
                    _arg0 = FPackageSettings.CREATOR.createFromParcel(data)
                } else {
                    _arg0 = null
                }
                // Install requires settings: a zero flag makes this throw before any checker runs.
                _arg0!!

                // The checkers run in this order. A result of 0 means passed, so the reply is 0
                // only when every checker passes. Otherwise the reply is the first non-zero
                // result.
                val checkers = ArrayList<CleanupStep>()
                checkers.add(SignatureChecker())
                checkers.add(PermissionChecker())

                val opOption = _arg0.installOption
                var passAll = 0
                // stop at the first checker that returns a non-zero result
                for (checker in checkers) {
                    passAll = checker.execute(_arg0, opOption, -1)
                    if (passAll != 0) {
                        break
                    }
                }
                reply.writeNoException()
                reply.writeInt(passAll)
                return true
            }
        }
        return super.onTransact(code, data, reply, flags)
    }
}
