/*
 * Holds users keyed by id, loaded by systemReady from a marshalled Parcel in the users file and
 * rewritten through AtomicFile on each change. Looking up an unknown id creates and saves an
 * enabled user, and removal also deletes that user's data directories. userMap's monitor guards
 * the map, while lock serializes loading, creation and removal and is always taken before userMap.
 */
package unnamed

import android.os.Parcel
import android.util.AtomicFile
import com.zenvolix.lib.FCore
import com.zenvolix.lib.abs.ISystemService
import com.zenvolix.lib.common.user.FUserInfo
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

class UserManagerService : IUserManager.UserManagerStub(), ISystemService {

    @JvmField
    val userMap = HashMap<Int, FUserInfo>()
    /**
     * Outer lock for compound operations; it is taken before userMap wherever both are held.
     */
    @JvmField
    val lock = Any()

    override fun systemReady() {
        synchronized(lock) {
            val parcel = Parcel.obtain()
            var inputStream: InputStream? = null
            try {
                val usersFile = AppDataPaths.instance.usersFile()
                if (usersFile.exists()) {
                    inputStream = FileInputStream(usersFile)
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    val buf = ByteArray(100)
                    var read: Int
                    // Copies in 100-byte chunks until read returns no data; a 250-byte file takes
                    // reads of 100, 100 and 50.
                    while (inputStream.read(buf, 0, 100).also { read = it } > 0) {
                        byteArrayOutputStream.write(buf, 0, read)
                    }
                    val inputBytes = byteArrayOutputStream.toByteArray()
                    parcel.unmarshall(inputBytes, 0, inputBytes.size)
                    // unmarshall leaves the position at the end, so it is rewound before the list
                    // is read.
                    parcel.setDataPosition(0)
                    parcel.createTypedArrayList(FUserInfo.CREATOR)?.let { users ->
                        kotlin.synchronized(userMap) {
                            // A missing file, or one that fails before this point, leaves the map
                            // untouched; a readable one replaces it wholesale.
                            userMap.clear()
                            users.forEach { userMap[it.id] = it }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                parcel.recycle()
                FileUtils.closeAll(inputStream)
            }
        }
    }

    override fun systemStarted() {
    }

    override fun isUserAvailable(userId: Int): Boolean {
        // Id -1 counts as available without an entry, so getUserInfo(-1) never creates a user and
        // returns null unless the file held one.
        if (userId == -1) {
            return true
        }
        synchronized(userMap) {
            return userMap[userId] != null
        }
    }

    override fun getUserInfo(userId: Int): FUserInfo? {
        synchronized(lock) {
            return if (isUserAvailable(userId)) {
                // Re-entering lock is allowed because JVM monitors are reentrant.
                synchronized(lock) {
                    userMap[userId]
                }
            } else {
                // An unknown id becomes an enabled user and is saved at once, so later checks find
                // it.
                val userInfo = FUserInfo()
                userInfo.id = userId
                userInfo.status = ServiceStatus.ENABLE
                synchronized(userMap) {
                    userMap[userId] = userInfo
                    saveUsers()
                }
                userInfo
            }
        }
    }

    override fun getAllUsers(): MutableList<FUserInfo> {
        synchronized(userMap) {
            return ArrayList(userMap.values)
        }
    }

    override fun removeUser(userId: Int) {
        synchronized(lock) {
            synchronized(userMap) {
                // The package manager is told before the entry and files go; for id 3 the
                // directories removed are dataDir/data/user/3 and userPath(3).
                PackageManagerService.get().onUserRemoved(userId)
                userMap.remove(userId)
                saveUsers()
                val userDir = File(
                    AppDataPaths.dataDir,
                    String.format(Locale.CHINA, "data/user/%d", userId)
                )
                FileUtils.delete(userDir)
                FileUtils.delete(AppDataPaths.instance.userPath(userId))
            }
        }
    }

    override fun getUsers(): List<FUserInfo> {
        synchronized(userMap) {
            // Negative ids are excluded here but included by getAllUsers.
            return userMap.values.filter { it.id >= 0 }
        }
    }

    /**
     * Takes no lock itself; callers in this class hold the userMap monitor while it copies the
     * values. On IOException, failWrite discards the partial write and keeps the previous file.
     */
    fun saveUsers() {
        val parcel = Parcel.obtain()
        try {
            parcel.writeTypedList(ArrayList(userMap.values))
            val usersFile = AtomicFile(AppDataPaths.instance.usersFile())
            var fileOutputStream: FileOutputStream? = null
            try {
                fileOutputStream = usersFile.startWrite()
                fileOutputStream.write(parcel.marshall())
                usersFile.finishWrite(fileOutputStream)
            } catch (e: IOException) {
                e.printStackTrace()
                usersFile.failWrite(fileOutputStream)
            } finally {
                FileUtils.closeAll(fileOutputStream)
            }
        } finally {
            parcel.recycle()
        }
    }

    companion object {
        @JvmField
        var cachedService: IUserManager? = null

        @JvmStatic
        fun getService(): IUserManager {
            val service = cachedService
            // A cached service is reused only while its binder still answers a ping.
            if (service != null && service.asBinder().pingBinder()) {
                return service
            }
            // The server process creates a fresh local instance; clients look up user_manager and
            // use the local interface in-process or wrap the binder in a proxy.
            cachedService = if (FCore.isServer()) {
                UserManagerService()
            } else {
                val serviceBinder = FCore.get().getService("user_manager")
                if (serviceBinder == null) {
                    null
                } else {
                    val queryLocalInterface =
                        serviceBinder.queryLocalInterface("com.zenvolix.lib.system.server.user.IFUserManagerService")
                    if (queryLocalInterface is IUserManager) queryLocalInterface
                    else IUserManager.UserManagerStub.UserManagerProxy(serviceBinder)
                }
            }
            // The freshly cached service as it is; with none this fails rather than recursing forever
            return cachedService ?: error("user_manager is not available")
        }
    }
}
