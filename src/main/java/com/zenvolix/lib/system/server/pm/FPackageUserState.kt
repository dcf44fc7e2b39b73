/*
 * Holds three per-user flags for a package (installed, enabled, suspended) and carries them
 * through a Parcel as one byte each. A new instance is not installed, is enabled and is not
 * suspended. The copy constructor lets callers hand out independent snapshots.
 */
package com.zenvolix.lib.system.server.pm

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

class FPackageUserState() : Parcelable {

    var installed = false
    var enabled = true
    var suspended = false

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<FPackageUserState> {
            override fun createFromParcel(source: Parcel): FPackageUserState {
                return FPackageUserState(source)
            }

            override fun newArray(size: Int): Array<FPackageUserState?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Reads the three bytes in the order writeToParcel writes them. Any nonzero byte counts as
     * true.
     */
    constructor(parcel: Parcel) : this() {
        installed = parcel.readByte().toInt() != 0
        enabled = parcel.readByte().toInt() != 0
        suspended = parcel.readByte().toInt() != 0
    }

    /**
     * Copies every flag, so later changes to either object do not affect the other.
     */
    constructor(state: FPackageUserState) : this(){
        this.installed=state.installed
        this.enabled=state.enabled
        this.suspended=state.suspended
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeByte(if (installed) 1 else 0)
        out.writeByte(if (enabled) 1 else 0)
        out.writeByte(if (suspended) 1 else 0)
    }

}
