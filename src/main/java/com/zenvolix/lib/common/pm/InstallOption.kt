/*
 * Bit flags plus a hide switch for installing a package, parcelled as two ints. Flags combine with
 * or. setFlag(FLAG_XPOSED, true) on flags 2 gives 6, and isFlag(2) on 6 is true. setFlag(2, false)
 * then gives 4.
 */
package com.zenvolix.lib.common.pm

import android.os.Parcel
import android.os.Parcelable

/**
 * How a package is installed. Flags: 2 = blocked (answered by the virtual service in client
 * caches), 4 = Xposed module (installed and removed only as user -4), 8 = the path is a content
 * uri, 16 = the path is an asset name. [isHide] keeps the package out of the installed lists.
 */
class InstallOption(@JvmField var flags: Int = 0) : Parcelable {

    var isHide = false

    fun isFlag(flag: Int): Boolean = flags and flag != 0

    fun setFlag(flag: Int, on: Boolean): InstallOption = apply { flags = if (on) flags or flag else flags and flag.inv() }

    constructor(parcel: Parcel) : this(parcel.readInt()) {
        isHide = parcel.readInt() != 0
    }

    /**
     * The parameter flags shadows the field, so this.flags is needed to write the option's own
     * bits.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.flags)
        dest.writeInt(if (isHide) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        const val FLAG_BLOCKED = 2
        const val FLAG_XPOSED = 4

        @JvmField
        val CREATOR = object : Parcelable.Creator<InstallOption> {
            override fun createFromParcel(source: Parcel) = InstallOption(source)
            override fun newArray(size: Int): Array<InstallOption?> = arrayOfNulls(size)
        }
    }
}
