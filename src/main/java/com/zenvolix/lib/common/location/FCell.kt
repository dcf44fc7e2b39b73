/*
 * Four ints, all 0 by default, parcelled in declaration order: mcc, mnc, lac, cid. The Parcel
 * constructor reads them back in that same order through the primary constructor.
 */
package com.zenvolix.lib.common.location

import android.os.Parcel
import android.os.Parcelable

/** A virtual cell (LocationManagerService): country and network code, area and cell id. */
class FCell(
    var mcc: Int = 0,
    var mnc: Int = 0,
    var lac: Int = 0,
    var cid: Int = 0,
) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(mcc)
        parcel.writeInt(mnc)
        parcel.writeInt(lac)
        parcel.writeInt(cid)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<FCell> {
        override fun createFromParcel(parcel: Parcel) = FCell(parcel)

        override fun newArray(size: Int): Array<FCell?> = arrayOfNulls(size)
    }
}
