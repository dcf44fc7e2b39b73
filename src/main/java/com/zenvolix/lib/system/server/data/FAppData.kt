/*
 * Holds one app's data (a version number, a package name and its list of FAccount entries) as a
 * Parcelable. The secondary constructor reads the fields in the same order that writeToParcel
 * writes them, so the two must change together.
 */
package com.zenvolix.lib.system.server.data

import android.os.Parcel
import android.os.Parcelable
import com.zenvolix.lib.system.server.accounts.FAccount

data class FAppData(
    var version: Int,
    var packageName: String,
    var accounts: List<FAccount>
) : Parcelable {

    /**
     * The account list is rebuilt through FAccount.CREATOR, which is the counterpart of
     * writeTypedList in writeToParcel.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString()!!, parcel.createTypedArrayList(FAccount.CREATOR) as List<FAccount>)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(version)
        parcel.writeString(packageName)
        parcel.writeTypedList(accounts)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FAppData> {
        override fun createFromParcel(parcel: Parcel): FAppData {
            return FAppData(parcel)
        }

        override fun newArray(size: Int): Array<FAppData?> {
            return arrayOfNulls(size)
        }
    }
}
