/*
 * Holds a fixed position as three doubles and a float, parcelled in declaration order, and turns
 * it into an android Location on demand. The Parcel constructor reads them in that same order, so
 * a new field must go in the same place in both.
 */
package com.zenvolix.lib.common.location

import android.location.Location
import android.location.LocationManager
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock

/** A virtual location (LocationManagerService), saved and sent as a parcel. */
class FLocation(
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var altitude: Double = 0.0,
    var accuracy: Float = 0f,
) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readDouble(), parcel.readDouble(), parcel.readDouble(), parcel.readFloat())

    /** The location as Android hands it to an app: a GPS fix taken now. */
    fun convert2SystemLocation(): Location = Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude
        it.longitude = longitude
        it.altitude = altitude
        it.accuracy = accuracy
        // Every conversion stamps the current wall-clock and boot-relative times, so repeated
        // calls give fresh timestamps for the same position.
        it.time = System.currentTimeMillis()
        it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeDouble(altitude)
        parcel.writeFloat(accuracy)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<FLocation> {
        override fun createFromParcel(parcel: Parcel) = FLocation(parcel)

        override fun newArray(size: Int): Array<FLocation?> = arrayOfNulls(size)
    }
}
