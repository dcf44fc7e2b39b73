/*
 * A Parcelable holder for a slot process's start settings. The Parcel constructor reads the fields
 * in exactly the order writeToParcel writes them, so a new field must go in the same place in
 * both.
 */
package com.zenvolix.lib.common

import android.os.Parcel
import android.os.Parcelable

/**
 * What a virtual app process is told when its slot starts ("_init_"): the package and process it
 * runs, the virtual user and uid, and its slot `:sc<fpid>`.
 */
class AppConfig() : Parcelable {
    @JvmField var packageName: String? = null
    @JvmField var processName: String? = null
    @JvmField var userId = 0
    @JvmField var uid = 0
    /**
     * Defaults to -1; slot :sc3 has fpid 3.
     */
    @JvmField var fpid = -1

    constructor(parcel: Parcel) : this() {
        packageName = parcel.readString()
        processName = parcel.readString()
        userId = parcel.readInt()
        uid = parcel.readInt()
        fpid = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(packageName)
        parcel.writeString(processName)
        parcel.writeInt(userId)
        parcel.writeInt(uid)
        parcel.writeInt(fpid)
    }

    override fun describeContents() = 0

    override fun toString() = "AppConfig($packageName/$processName u$userId uid=$uid fpid=$fpid)"

    companion object CREATOR : Parcelable.Creator<AppConfig> {
        override fun createFromParcel(parcel: Parcel) = AppConfig(parcel)

        override fun newArray(size: Int): Array<AppConfig?> = arrayOfNulls(size)
    }
}
