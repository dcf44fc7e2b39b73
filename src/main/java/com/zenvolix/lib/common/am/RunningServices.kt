/*
 * Wraps a list of RunningServiceInfo so it crosses a binder as one parcel. It is written as a
 * typed list and read back with the info class's CREATOR. A null list comes back as null.
 */
package com.zenvolix.lib.common.am

import android.app.ActivityManager
import android.os.Parcel
import android.os.Parcelable

/** The running services of a virtual user's package (getServices). */
class RunningServices(@JvmField val mRunningServiceInfoList: List<ActivityManager.RunningServiceInfo>?) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeTypedList(mRunningServiceInfoList)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<RunningServices> {
        override fun createFromParcel(parcel: Parcel) =
            RunningServices(parcel.createTypedArrayList(ActivityManager.RunningServiceInfo.CREATOR))

        override fun newArray(size: Int): Array<RunningServices?> = arrayOfNulls(size)
    }
}
