/*
 * Stores, per user and package, which location the package is shown, and persists all of it. Every
 * setter runs under configLock, changes one Config (the package's own or globalConfig) and
 * rewrites the whole file. Readers resolve a package's pattern through effective, so pattern 1
 * returns the global values and pattern 2 the package's own. The file holds globalConfig followed
 * by the list of per-package configs in Config's parcel format. Config's writeToParcel and its
 * Parcel constructor must therefore stay in step with each other and with files already saved.
 */
package unnamed

import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.util.AtomicFile
import com.zenvolix.lib.abs.ISystemService
import com.zenvolix.lib.common.location.FCell
import com.zenvolix.lib.common.location.FLocation
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * The virtual location of each user's packages ("location_manager"). A package's pattern says what
 * it sees: 0 its real location, 1 the global location, cell and cells, 2 its own. Every change is
 * saved to the location file as a parcel and read back at systemReady.
 */
class LocationManagerService : ILocationManager.Stub(), ISystemService {

    @JvmField
    val configLock = Any()

    /** The global location, cell and cells (pattern 1). */
    @JvmField
    var globalConfig = Config()

    /**
     * Keyed by (userId, packageName); a null package name is a key of its own.
     */
    private val configs = HashMap<Pair<Int, String?>, Config>()

    /** Client binders (code 18) with their package and user; a client's record goes when it dies. */
    @JvmField
    val binderRecords: MutableMap<IBinder, BinderRecord> = ConcurrentHashMap()

    override fun systemReady() {
        synchronized(configLock) {
            val file = AtomicFile(AppDataPaths.locationFile())
            // With no saved file the defaults stay: pattern 0 for every package, so nothing is
            // virtual.
            if (!file.baseFile.exists()) return
            val parcel = Parcel.obtain()
            try {
                val bytes = file.readFully()
                parcel.unmarshall(bytes, 0, bytes.size)
                parcel.setDataPosition(0)
                // Read in the order saveConfig writes: the global config, then the list. A read
                // failure is logged, and whatever was read before it stays in place.
                globalConfig = parcel.readTypedObject(Config)!!
                // Each saved config goes back under its own (userId, packageName) key.
                parcel.createTypedArrayList(Config)!!.forEach { configs[it.userId to it.packageName] = it }
            } catch (e: Exception) {
                LogUtils.e(TAG, "location settings not read", e)
            } finally {
                parcel.recycle()
            }
        }
    }

    override fun systemStarted() {
    }

    fun getOrCreateConfig(userId: Int, packageName: String?): Config = synchronized(configLock) {
        // Asking for a package creates and keeps a pattern-0 config without saving it; the config
        // reaches the file with the next change.
        configs.getOrPut(userId to packageName) { Config(userId, packageName) }
    }

    /** Callers hold configLock. */
    fun saveConfig() {
        val parcel = Parcel.obtain()
        val file = AtomicFile(AppDataPaths.locationFile())
        var out: FileOutputStream? = null
        try {
            // AtomicFile writes to a separate file that only finishWrite puts in place, so a
            // failed write keeps the last saved settings.
            out = file.startWrite()
            parcel.writeTypedObject(globalConfig, 0)
            // Every config is written, including ones that were only created by reads.
            parcel.writeTypedList(configs.values.toList())
            out.write(parcel.marshall())
            file.finishWrite(out)
        } catch (e: IOException) {
            LogUtils.e(TAG, "location settings not saved", e)
            file.failWrite(out)
        } finally {
            parcel.recycle()
        }
    }

    /** Applies [change] to the config of userId/packageName and saves. */
    private fun update(userId: Int, packageName: String?, change: (Config) -> Unit) = synchronized(configLock) {
        // Creating the config, changing it and saving all happen under one hold of configLock;
        // synchronized is reentrant, so the nested lock in getOrCreateConfig does not block.
        change(getOrCreateConfig(userId, packageName))
        saveConfig()
    }

    private fun updateGlobal(change: (Config) -> Unit) = synchronized(configLock) {
        change(globalConfig)
        saveConfig()
    }

    /** The config whose values the package sees: the global one, its own, or none (pattern 0). */
    private fun effective(userId: Int, packageName: String?): Config? = synchronized(configLock) {
        val config = getOrCreateConfig(userId, packageName)
        // For example, a package at pattern 1 gets the global location even when its own config
        // holds another one; any pattern other than 1 or 2 counts as off.
        when (config.pattern) {
            1 -> globalConfig
            2 -> config
            else -> null
        }
    }

    /**
     * True for patterns 1 and 2 even while the chosen location is still null.
     */
    override fun isEnabled(userId: Int, packageName: String?): Boolean = effective(userId, packageName) != null

    override fun setPattern(userId: Int, packageName: String?, pattern: Int) = update(userId, packageName) { it.pattern = pattern }

    override fun getCell(userId: Int, packageName: String?): FCell? = effective(userId, packageName)?.cell

    fun setCell(userId: Int, packageName: String?, cell: FCell?) = update(userId, packageName) { it.cell = cell }

    override fun setLocation(userId: Int, packageName: String?, location: FLocation?) =
        update(userId, packageName) { it.location = location }

    override fun getLocation(userId: Int, packageName: String?): FLocation? = effective(userId, packageName)?.location

    /**
     * The last location is the global config's location, the same one that pattern-1 packages see.
     */
    override fun setLastLocation(location: FLocation?) = updateGlobal { it.location = location }

    override fun getLastLocation(): FLocation? = synchronized(configLock) { globalConfig.location }

    fun setLastCell(cell: FCell?) = updateGlobal { it.cell = cell }

    fun setCells(cells: ArrayList<FCell>?) = updateGlobal { it.allCell = cells.orEmpty() }

    /**
     * Appends to the global cell list; a null argument leaves the list unchanged but still
     * triggers a save.
     */
    fun addCells(cells: ArrayList<FCell>?) = updateGlobal { it.allCell = it.allCell + cells.orEmpty() }

    fun getCells(): List<FCell>? = synchronized(configLock) { globalConfig.allCell }

    /** What one package of one user (or, as globalConfig, pattern 1) is shown. */
    class Config(
        @JvmField val userId: Int = 0,
        @JvmField val packageName: String? = null,
    ) : Parcelable {
        /**
         * 0 means the package sees its real location.
         */
        var pattern = 0
        var location: FLocation? = null
        var cell: FCell? = null
        var allCell: List<FCell> = emptyList()

        /**
         * Reads the fields in exactly the order writeToParcel writes them.
         */
        constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString()) {
            pattern = parcel.readInt()
            location = parcel.readTypedObject(FLocation)
            cell = parcel.readTypedObject(FCell)
            // A list written by writeTypedList reads back non-null, and empty when there were no
            // cells.
            allCell = parcel.createTypedArrayList(FCell)!!
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(userId)
            parcel.writeString(packageName)
            parcel.writeInt(pattern)
            parcel.writeTypedObject(location, flags)
            parcel.writeTypedObject(cell, flags)
            parcel.writeTypedList(allCell)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Config> {
            override fun createFromParcel(parcel: Parcel) = Config(parcel)

            override fun newArray(size: Int): Array<Config?> = arrayOfNulls(size)
        }
    }

    private companion object {
        const val TAG = "LocationManagerService"
    }
}
