/*
 * Keeps shared-user entries (a name and a uid) in a process-wide registry that load fills from one
 * parcel-encoded settings path. Each entry parcels as a string, an int and a trailing int that is
 * always written as 0 and ignored when read. When reading or decoding the stored map fails, load
 * deletes the path instead of leaving bad data. If the path is a directory that is not reached
 * through a symbolic link, its entries are deleted first.
 */
package com.zenvolix.lib.system.server.pm

import android.os.Parcel
import android.os.Parcelable
import unnamed.AppDataPaths
import unnamed.FileUtils
import java.io.File
import kotlin.jvm.JvmField

class SharedUserSetting : Parcelable {

    var name: String? = null
    var uid = 0

    constructor(parcel: Parcel) {
        name = parcel.readString()
        uid = parcel.readInt()
        // Skips the trailing int that writeToParcel writes as 0, so the read position stays
        // aligned.
        parcel.readInt()
    }

    constructor(name: String?) {
        this.name = name
    }

    override fun toString(): String {
        return "SharedUserSetting{" + Integer.toHexString(System.identityHashCode(this)) + ' ' + name + '/' + uid + '}'
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(uid)
        parcel.writeInt(0)
    }

    companion object {
        /**
         * Keyed by shared-user name. load replaces the whole contents while holding the map's
         * lock.
         */
        val registry: MutableMap<String, SharedUserSetting> = HashMap()

        @JvmField
        val CREATOR: Parcelable.Creator<SharedUserSetting?> = object : Parcelable.Creator<SharedUserSetting?> {
            override fun createFromParcel(parcel: Parcel): SharedUserSetting {
                return SharedUserSetting(parcel)
            }

            override fun newArray(size: Int): Array<SharedUserSetting?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * On success, the registry holds exactly the decoded map. On any exception, including a
         * missing path or a decoding error, the registry is left unchanged and the path is queued
         * for deletion.
         */
        fun load() {
            val parcel = Parcel.obtain()
            var isDirectory = false
            var settingsFile: File? = null
            try {
                val readFile = FileUtils.readFile(AppDataPaths.settingsDir)
                parcel.unmarshall(readFile, 0, readFile.size)
                parcel.setDataPosition(0)
                val userSettings = parcel.readHashMap(SharedUserSetting::class.java.classLoader) as HashMap<String, SharedUserSetting>
                synchronized(registry) {
                    registry.clear()
                    registry.putAll(userSettings)
                }
            } catch (e: Exception) {
                settingsFile = AppDataPaths.settingsDir
                isDirectory = settingsFile.isDirectory
            } finally {
                parcel.recycle()
            }
            // settingsFile is set only in the catch block, so this cleanup runs only after a
            // failed load.
            if (settingsFile != null) {
                if (isDirectory) {
                    var ignore = false
                    try {
                        // Only the parent is resolved to its canonical form. If the full canonical
                        // path then differs, the last component is itself a symbolic link.
                        val fileInCanonicalDir = if (settingsFile.parent == null) {
                            settingsFile
                        } else {
                            val canonicalParent = settingsFile.parentFile.canonicalFile
                            File(canonicalParent, settingsFile.name)
                        }
                        // a symbolic link is deleted without emptying its target
                        ignore = fileInCanonicalDir.canonicalFile != fileInCanonicalDir.absoluteFile
                    } catch (ignored: Exception) {
                    }
                    if (!ignore) {
                        // list returns null when the directory cannot be read, and then no entries
                        // are deleted.
                        val files = settingsFile.list()
                        if (files != null) {
                            for (filename in files) {
                                FileUtils.deleteFile(File(settingsFile, filename))
                            }
                        }
                    }
                }
                // For a directory, this succeeds only if it is now empty. For a symbolic link, it
                // removes the link and leaves the target untouched.
                settingsFile.delete()
            }
        }
    }
}
