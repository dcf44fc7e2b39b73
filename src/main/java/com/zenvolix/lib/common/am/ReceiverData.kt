/*
 * A Parcelable holding a broadcast intent, the receiver's ActivityInfo and the user. The two
 * objects are written as typed objects, which record null, so either can be absent when read. The
 * order is intent, then info, then user, in both directions.
 */
package com.zenvolix.lib.common.am

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Parcel
import android.os.Parcelable

/** A broadcast for a virtual app's receiver, sent to its process (IFActivityThread.scheduleReceiver). */
class ReceiverData() : Parcelable {
    @JvmField var intent: Intent? = null
    @JvmField var activityInfo: ActivityInfo? = null
    @JvmField var userId = 0

    constructor(parcel: Parcel) : this() {
        intent = parcel.readTypedObject(Intent.CREATOR)
        activityInfo = parcel.readTypedObject(ActivityInfo.CREATOR)
        userId = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedObject(intent, flags)
        parcel.writeTypedObject(activityInfo, flags)
        parcel.writeInt(userId)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ReceiverData> {
        override fun createFromParcel(parcel: Parcel) = ReceiverData(parcel)

        override fun newArray(size: Int): Array<ReceiverData?> = arrayOfNulls(size)
    }
}
