/*
 * Starts as a success, and installError turns it into a failure. installError returns the same
 * object, so a call can end with return result.installError(...). It is parcelled as success (int
 * 1 or 0), then package name, then message.
 */
package com.zenvolix.lib.common.pm

import android.os.Parcel
import android.os.Parcelable

/** The answer of an install: success, or the error message shown to the user. */
class InstallResult() : Parcelable {

    @JvmField
    var success = true

    @JvmField
    var packageName: String? = null

    @JvmField
    var msg: String? = null

    fun setPackageName(packageName: String) {
        this.packageName = packageName
    }

    /**
     * No method here sets success back to true.
     */
    fun installError(msg: String): InstallResult = apply {
        success = false
        this.msg = msg
    }

    /**
     * This variant also names the package, so a caller can go on with it after a failure;
     * ExampleHost reads it after a refusal.
     */
    fun installError(packageName: String, msg: String): InstallResult = installError(msg).also { this.packageName = packageName }

    constructor(parcel: Parcel) : this() {
        success = parcel.readInt() != 0
        packageName = parcel.readString()
        msg = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (success) 1 else 0)
        dest.writeString(packageName)
        dest.writeString(msg)
    }

    override fun describeContents(): Int = 0

    override fun toString(): String = "InstallResult{success=$success, packageName=$packageName, msg=$msg}"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<InstallResult> {
            override fun createFromParcel(source: Parcel) = InstallResult(source)
            override fun newArray(size: Int): Array<InstallResult?> = arrayOfNulls(size)
        }
    }
}
