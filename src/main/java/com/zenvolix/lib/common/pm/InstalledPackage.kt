/*
 * Carries one user and package pair across binder as a parcel. The parcel holds userId and then
 * packageName, and the Parcel constructor reads them back in that same order.
 */
package com.zenvolix.lib.common.pm

import android.os.Parcel
import android.os.Parcelable

/** One virtual package installed for one user, as the installed-package list reports it. */
class InstalledPackage() : Parcelable {

    @JvmField
    var userId = 0

    @JvmField
    var packageName: String? = null

    fun setUserId(userId: Int) {
        this.userId = userId
    }

    fun setPackageName(packageName: String) {
        this.packageName = packageName
    }

    constructor(parcel: Parcel) : this() {
        userId = parcel.readInt()
        // readString gives null where null was written, so packageName can come back null.
        packageName = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(userId)
        dest.writeString(packageName)
    }

    override fun describeContents(): Int = 0

    override fun toString(): String = "InstalledPackage{userId=$userId, packageName=$packageName}"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<InstalledPackage> {
            override fun createFromParcel(source: Parcel) = InstalledPackage(source)
            override fun newArray(size: Int): Array<InstalledPackage?> = arrayOfNulls(size)
        }
    }
}
