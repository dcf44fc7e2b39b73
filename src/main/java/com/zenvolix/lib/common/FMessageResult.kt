/*
 * A Parcelable pass/fail answer. The boolean travels as an int (1 or 0), followed by the message.
 * The two factories build the usual success and error shapes.
 */
package com.zenvolix.lib.common

import android.os.Parcel
import android.os.Parcelable

/** The answer of a data-manager call: whether it worked, and the message to show when it did not. */
data class FMessageResult(val success: Boolean, val message: String) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (success) 1 else 0)
        dest.writeString(message)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<FMessageResult> {
        /**
         * A null message read back becomes an empty string, so message is never null after a round
         * trip.
         */
        override fun createFromParcel(source: Parcel) = FMessageResult(source.readInt() != 0, source.readString() ?: "")

        override fun newArray(size: Int): Array<FMessageResult?> = arrayOfNulls(size)

        @JvmStatic
        fun buildError(message: String) = FMessageResult(false, message)

        /**
         * A success carries an empty message.
         */
        @JvmStatic
        fun buildSuccess() = FMessageResult(true, "")
    }
}
