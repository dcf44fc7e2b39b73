/*
 * Carries a pair of binders plus three optional strings across a binder call as a Parcelable. This
 * lets FSystemProvider receive and return binder swaps inside a Bundle.
 */
package com.zenvolix.lib.system

import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

data class SwapData(
    @JvmField var realBinder: IBinder,
    @JvmField var clientBinder: IBinder,
    @JvmField var name: String?,
    @JvmField var className: String?,
    @JvmField var interfaceName: String?
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = SwapDataCreator()
    }

    class SwapDataCreator : Parcelable.Creator<SwapData> {

        override fun createFromParcel(parcel: Parcel): SwapData {
            // Reads must follow exactly the order writeToParcel writes: two strong binders, then
            // name, className and interfaceName.
            return SwapData(
                parcel.readStrongBinder(),
                parcel.readStrongBinder(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<SwapData?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStrongBinder(realBinder)
        parcel.writeStrongBinder(clientBinder)
        parcel.writeString(name)
        parcel.writeString(className)
        parcel.writeString(interfaceName)
    }

    override fun describeContents(): Int {
        return 0
    }

}
