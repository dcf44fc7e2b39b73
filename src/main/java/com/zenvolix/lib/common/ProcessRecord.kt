/*
 * Describes one running virtual app process, and crosses binder calls as a parcel. writeToParcel
 * and the Parcel constructor must keep the same field order. The control channel goes last, as a
 * strong binder, and asThread turns it back into an IFActivityThread. The fields are public and
 * mutable, so whoever holds the record updates them in place.
 */
package com.zenvolix.lib.common

import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import unnamed.IFActivityThread

/**
 * One virtual app process: the package and process it runs, in slot `:sc<fpid>` of the host. `uid`
 * is the virtual uid, `fuid` the real uid of the slot process, `fActivityThread` its control
 * channel. Fields are read directly or through the Java-style getters.
 */
class ProcessRecord() : Parcelable {
    @JvmField var packageName: String = ""
    @JvmField var processName: String = ""
    @JvmField var userId = 0
    /**
     * Defaults to -1 until a process id is set.
     */
    @JvmField var pid = -1
    @JvmField var uid = 0
    @JvmField var fpid = -1
    @JvmField var fuid = 0
    @JvmField var fActivityThread: IFActivityThread? = null
    /** The process state last handed to the app process (ProcessManager.setPriority). */
    @JvmField var priority = 0

    constructor(parcel: Parcel) : this() {
        // The writer always writes the non-null string fields, so the !! holds for any parcel this
        // class wrote. A parcel with a null string here throws.
        packageName = parcel.readString()!!
        processName = parcel.readString()!!
        userId = parcel.readInt()
        pid = parcel.readInt()
        uid = parcel.readInt()
        fpid = parcel.readInt()
        fuid = parcel.readInt()
        priority = parcel.readInt()
        // A missing binder leaves the channel null.
        fActivityThread = parcel.readStrongBinder()?.let { asThread(it) }
    }

    fun getPackageName() = packageName
    fun getProcessName() = processName
    fun getUserId() = userId
    fun getFpid() = fpid
    fun getUid() = uid
    fun getFuid() = fuid
    fun getFActivityThread() = fActivityThread

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(packageName)
        parcel.writeString(processName)
        parcel.writeInt(userId)
        parcel.writeInt(pid)
        parcel.writeInt(uid)
        parcel.writeInt(fpid)
        parcel.writeInt(fuid)
        parcel.writeInt(priority)
        // A null channel writes a null binder, which the reader maps back to null.
        parcel.writeStrongBinder(fActivityThread?.asBinder())
    }

    override fun describeContents() = 0

    override fun toString() = "ProcessRecord($packageName/$processName u$userId pid=$pid fpid=$fpid uid=$uid)"

    companion object CREATOR : Parcelable.Creator<ProcessRecord> {
        override fun createFromParcel(parcel: Parcel) = ProcessRecord(parcel)

        override fun newArray(size: Int): Array<ProcessRecord?> = arrayOfNulls(size)

        /** The client's control channel: the object itself in its own process, else a proxy. */
        @JvmStatic
        fun asThread(binder: IBinder): IFActivityThread =
            binder.queryLocalInterface(IFActivityThread.Stub.DESCRIPTOR) as? IFActivityThread
                ?: IFActivityThread.Stub.Proxy(binder)
    }
}
