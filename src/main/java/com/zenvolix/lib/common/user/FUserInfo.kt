/*
 * Stores a virtual user's id and status in a parcel. The status is written as its enum name and
 * looked up again with valueOf on read.
 */
package com.zenvolix.lib.common.user

import android.os.Parcel
import android.os.Parcelable
import unnamed.ServiceStatus

/** One virtual user of the user table (UserManagerService), saved and sent as a parcel. */
class FUserInfo() : Parcelable {
    var id = 0
    var status = ServiceStatus.ENABLE

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        // valueOf throws on a name the enum lacks, so renaming a ServiceStatus constant breaks
        // stored parcels.
        status = ServiceStatus.valueOf(parcel.readString()!!)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(status.name)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<FUserInfo> {
        override fun createFromParcel(parcel: Parcel) = FUserInfo(parcel)

        override fun newArray(size: Int): Array<FUserInfo?> = arrayOfNulls(size)
    }
}
