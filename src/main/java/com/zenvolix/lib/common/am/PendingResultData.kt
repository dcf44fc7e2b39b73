/*
 * Copies a BroadcastReceiver.PendingResult into plain fields so it can be parcelled to another
 * process; build makes a new PendingResult from them there. The copy constructor fills each public
 * field from PendingResult's field of the same name by reflection, so the names here must match
 * PendingResult's. The parcel order must also match between writeToParcel and the Parcel
 * constructor.
 */
package com.zenvolix.lib.common.am

import android.content.BroadcastReceiver
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

/**
 * A broadcast the host stub receiver holds open (goAsync), carried to the system side, which
 * finishes it once the virtual app's receivers have had it.
 */
class PendingResultData() : Parcelable {
    @JvmField var mType = 0
    @JvmField var mOrderedHint = false
    @JvmField var mInitialStickyHint = false
    @JvmField var mToken: IBinder? = null
    @JvmField var mSendingUser = 0
    @JvmField var mFlags = 0
    @JvmField var mResultCode = 0
    @JvmField var mResultData: String? = null
    @JvmField var mResultExtras: Bundle? = null

    constructor(result: BroadcastReceiver.PendingResult) : this() {
        // javaClass.fields lists only public fields, the @JvmField ones among them. A field with
        // no match in PendingResult, or one that cannot be set, is skipped by runCatching and
        // keeps its default.
        for (f in javaClass.fields) {
            runCatching {
                val source = BroadcastReceiver.PendingResult::class.java.getDeclaredField(f.name).apply { isAccessible = true }
                f.set(this, source.get(result))
            }
        }
    }

    constructor(parcel: Parcel) : this() {
        mType = parcel.readInt()
        mOrderedHint = parcel.readInt() != 0
        mInitialStickyHint = parcel.readInt() != 0
        mToken = parcel.readStrongBinder()
        mSendingUser = parcel.readInt()
        mFlags = parcel.readInt()
        mResultCode = parcel.readInt()
        mResultData = parcel.readString()
        // The bundle is read with this class's loader so that its contents can be unparcelled.
        mResultExtras = parcel.readBundle(javaClass.classLoader)
    }

    /** The pending result again, on the side that finishes it. */
    fun build() = BroadcastReceiver.PendingResult(
        mResultCode, mResultData, mResultExtras, mType, mOrderedHint, mInitialStickyHint, mToken, mSendingUser, mFlags
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(mType)
        parcel.writeInt(if (mOrderedHint) 1 else 0)
        parcel.writeInt(if (mInitialStickyHint) 1 else 0)
        // Written as a strong binder, so the same token object reaches the other process.
        parcel.writeStrongBinder(mToken)
        parcel.writeInt(mSendingUser)
        parcel.writeInt(mFlags)
        parcel.writeInt(mResultCode)
        parcel.writeString(mResultData)
        parcel.writeBundle(mResultExtras)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<PendingResultData> {
        override fun createFromParcel(parcel: Parcel) = PendingResultData(parcel)

        override fun newArray(size: Int): Array<PendingResultData?> = arrayOfNulls(size)
    }
}
