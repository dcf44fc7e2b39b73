/*
 * Wraps a list of RunningAppProcessInfo so it crosses a binder as one parcel. It is written as a
 * typed list and read back with the info class's CREATOR. A null list is written as null and read
 * back as null.
 */
package com.zenvolix.lib.common.am

import android.app.ActivityManager
import android.os.Parcel
import android.os.Parcelable

/** A virtual user's running processes as one package sees them (getRunningAppProcesses). */
class RunningAppProcesses(@JvmField val mAppProcessInfoList: List<ActivityManager.RunningAppProcessInfo>?) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeTypedList(mAppProcessInfoList)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<RunningAppProcesses> {
        override fun createFromParcel(parcel: Parcel) =
            RunningAppProcesses(parcel.createTypedArrayList(ActivityManager.RunningAppProcessInfo.CREATOR))

        override fun newArray(size: Int): Array<RunningAppProcesses?> = arrayOfNulls(size)
    }
}
