/*
 * Keeps the settings of one package (its app id, install option, per-user states and an optional
 * FPackage) and moves them through a Parcel. The Parcel constructor reads either the current
 * layout (version 100 or more) or, when runtimeSave is set, an older layout in which the FPackage
 * comes first. writeToParcel always writes the current layout. save marshals that layout into the
 * Storage key-value store. getUserState returns per-user copies that are adjusted for
 * Xposed-flagged installs and for user -1.
 */
package com.zenvolix.lib.system.server.pm

import android.os.Parcel
import android.os.Parcelable
import com.zenvolix.lib.common.pm.InstallOption
import kotlin.jvm.JvmField
import unnamed.Storage
import unnamed.XposedManagerService

class FPackageSettings() : Parcelable {

    var pkg: FPackage? = null

    var appId = 0

    lateinit var packageName: String

    /**
     * New instances start at 100, so anything they write is read back through the current-layout
     * branch.
     */
    var version = 100

    lateinit var installOption: InstallOption

    /**
     * Keyed by user id. A missing key means that user has the default FPackageUserState.
     */
    var userStates: MutableMap<Int, FPackageUserState> = HashMap()

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FPackageSettings> {
            override fun createFromParcel(source: Parcel): FPackageSettings {
                return FPackageSettings(source, true)
            }

            override fun newArray(size: Int): Array<FPackageSettings?> {
                return arrayOfNulls(size)
            }
        }
    }

    constructor(parcel: Parcel, runtimeSave: Boolean) : this() {
        version = parcel.readInt()
        // Older data is only accepted when runtimeSave is true. The version is raised to 100 so
        // that a later writeToParcel or save stores the current layout.
        if (version < 100 && runtimeSave) {
            version = 100
            // Rewinds to the start, so the int just read as a version is read again as the first
            // bytes of the FPackage parcelable.
            parcel.setDataPosition(0)
            pkg = parcel.readParcelable(FPackage::class.java.classLoader)
            appId = parcel.readInt()
            installOption =
                parcel.readParcelable(InstallOption::class.java.classLoader)!!
            val size = parcel.readInt()
            userStates = HashMap(size)
            for (i in 0 until size) {
                val k = parcel.readValue(Int::class.javaPrimitiveType?.classLoader) as Int
                val v =
                    parcel.readParcelable<FPackageUserState>(FPackageUserState::class.java.classLoader)!!
                userStates[k] = v
            }
            // The older layout has no separate name string, so the name is taken from the FPackage
            // read above.
            packageName = pkg!!.packageName
        } else if (version >= 100) {
            packageName = parcel.readString()!!
            appId = parcel.readInt()
            installOption =
                parcel.readParcelable(InstallOption::class.java.classLoader)!!
            val size = parcel.readInt()
            userStates = HashMap(size)
            for (i in 0 until size) {
                val k = parcel.readValue(Int::class.javaPrimitiveType?.classLoader) as Int
                val v =
                    parcel.readParcelable<FPackageUserState>(FPackageUserState::class.java.classLoader)!!
                userStates[k] = v
            }
            // writeToParcel always appends pkg last. When runtimeSave is false, it is left unread
            // and pkg stays null.
            if (runtimeSave) {
                pkg = parcel.readParcelable(FPackage::class.java.classLoader)
            }
        } else {
            // This case is reached, for example, by version 50 with runtimeSave false.
            throw RuntimeException("don't support version: $version")
        }
    }


    /**
     * Writes the same order that the version 100 branch of the Parcel constructor reads: version,
     * name, appId, install option, the map size followed by key/value pairs, and then pkg.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(version)
        out.writeString(packageName)
        out.writeInt(appId)
        out.writeParcelable(installOption, flags)
        out.writeInt(userStates.size)
        for (v in userStates.entries) {
            out.writeValue(v.key)
            out.writeParcelable(v.value, flags)
        }
        out.writeParcelable(pkg, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Always returns a new copy, so changing the result never changes userStates. Use setInstalled
     * to change the stored state.
     */
    fun getUserState(userId: Int): FPackageUserState {
        var state = userStates[userId]
        if (state == null) {
            state = FPackageUserState()
        }
        val ret = FPackageUserState(state)
        // With install option FLAG_XPOSED set, the package counts as installed when the Xposed manager
        // reports both the module and itself as enabled.
        if (installOption.isFlag(InstallOption.FLAG_XPOSED)) {
            val xposed = XposedManagerService.instance
            // pkg must be set here, or the !! throws.
            if (xposed.isModuleEnabled(pkg!!.packageName) && xposed.isEnabled()) {
                ret.installed = true
            }
        }
        // For user -1 the result always reports installed, whatever is stored.
        if (userId==-1) ret.installed=true
        return ret
    }

    /**
     * Creates and stores a default state for a user the first time one is needed. Only the
     * installed flag is changed.
     */
    fun setInstalled(installed:Boolean,userId: Int){
        var state = userStates[userId]
        if (state == null) {
            state = FPackageUserState()
            userStates[userId] = state
        }
        state.installed=installed
    }

    /**
     * Synchronizes on this instance, so concurrent saves of the same settings cannot interleave.
     * Returns false instead of throwing when writing or storing fails, including when pkg is null.
     */
    fun save(): Boolean {
        synchronized(this) {
            val parcel = Parcel.obtain()
            var ret = false
            try {
                writeToParcel(parcel,0)
                parcel.setDataPosition(0)
                // The key is "_f_package_" followed by the package name of pkg, not the
                // packageName field.
                Storage.kv.putBytes("_f_package_"+pkg!!.packageName,parcel.marshall())
                ret=true
            }catch (e: Throwable){
                e.printStackTrace()
            }finally {
                parcel.recycle()
            }
            return ret
        }
    }

}
