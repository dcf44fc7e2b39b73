/*
 * Exports and imports one app's per-user data as a zip archive. Export stops the package, parcels
 * its accounts into an app.data file in a temp cache directory, and zips it with the app's private
 * and external directories. Import reads app.data back to learn the package and checks that every
 * private/ and external/ entry stays inside its target directory. It then backs up both
 * directories, extracts, restores the backups if extraction fails, and otherwise adds and saves
 * the accounts. get() hands out a cached instance per process, and failures come back as
 * FMessageResult errors rather than exceptions.
 */
package unnamed

import android.os.Parcel
import android.os.Trace
import com.zenvolix.lib.FCore
import com.zenvolix.lib.R
import com.zenvolix.lib.abs.ISystemService
import com.zenvolix.lib.common.FMessageResult
import com.zenvolix.lib.system.server.data.FAppData
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.zip.ZipFile

class DataManagerService : DataManagerInterface.DataManagerStub(), ISystemService {

    companion object {

        /**
         * Per-process cache filled by get(); it is replaced once the held binder stops answering
         * pings.
         */
        private var manager: DataManagerInterface? = null

        // Returns the cached service while its binder is alive, otherwise resolves it again.
        @JvmStatic
        fun get(): DataManagerInterface {
            var result = DataManagerService.manager
            if (result != null && result.asBinder().pingBinder()) {
                return result
            }

            // The server process builds the service directly; elsewhere the data_manager binder is
            // used through its local stub if one exists in this process, or through a proxy.
            result = if (FCore.isServer) {
                DataManagerService()
            } else {
                FCore.get().getService("data_manager")?.run {
                    queryLocalInterface(DataManagerInterface.DataManagerStub.DESCRIPTOR) as? DataManagerInterface
                        ?: DataManagerInterface.DataManagerStub.DataManagerProxy(this)
                }
            }

            // A null lookup is cached as null, so the next call resolves again.
            DataManagerService.manager = result
            // the newly resolved service as it is; with none this fails rather than re-entering forever
            return result ?: error("data_manager is not available")
        }
    }

    override fun systemReady() {
    }

    override fun systemStarted() {
    }

    override fun exportAppData(userId: Int, packageName: String, outFile: String): FMessageResult {
        // For user 0 and com.example.app this is cacheDir/0-com.example.app; the finally block
        // deletes it on every exit, the not-installed return included.
        val tmpDir = File(FCore.getContext().cacheDir, "$userId-$packageName")
        val tmpDataFile = File(tmpDir, "app.data")
        val data = Parcel.obtain()
        val res: FMessageResult
        try {
            LogUtils.debug("FDataManagerService", "exportAppData userId: $userId, packageName: $packageName")

            if (!PackageManagerService.get().isPackageInstalled(packageName, userId)) {
                return FMessageResult.buildError(FCore.getContext().getString(R.string.not_install_app))
            }

            if (tmpDir.exists()) {
                FileUtils.deleteDir(tmpDir)
            }
            FileUtils.mkdirs(tmpDir)
            // Stopping comes before the directories are archived, so the app's processes are down
            // while they are read.
            ProcessManager.get().stopPackage(packageName, userId)

            val files = arrayListOf<ZipArchiver.ZipEntrySpec>()

            val mgr = AccountManagerService.instance
            // Only accounts whose packageName matches are exported; other apps' accounts for this
            // user stay out.
            val accounts =
                mgr.getUserAccounts(userId).accounts.filter { it.packageName == packageName }
            FAppData(
                version = 0, packageName = packageName, accounts = ArrayList(accounts)
            ).run {
                LogUtils.debug("FDataManagerService", "appData $this")
                writeToParcel(data, 0)
            }
            data.setDataPosition(0)
            // app.data holds the raw marshalled Parcel bytes, which importAppData unmarshalls and
            // reads back through FAppData(Parcel).
            tmpDataFile.run {
                FileOutputStream(this).use { fos -> fos.write(data.marshall()) }
            }
            files.add(ZipArchiver.ZipEntrySpec(sourcePath = tmpDataFile.absolutePath))

            // The private and external directories go under the private and external target paths,
            // the same prefixes importAppData extracts from.
            files.add(
                ZipArchiver.ZipEntrySpec(
                    sourcePath = AppDataPaths.privateDir(packageName, userId).absolutePath,
                    targetPath = "private"
                )
            )

            files.add(
                ZipArchiver.ZipEntrySpec(
                    sourcePath = AppDataPaths.externalDir(packageName, userId).absolutePath,
                    targetPath = "external"
                )
            )

            // The compress outcome becomes the result with compress_error as its message; a throw
            // anywhere above returns export_data_error instead.
            val compress = ZipArchiver.compress(inputFiles = files, zipFile = outFile)
            res = FMessageResult(
                compress, FCore.getContext().getString(R.string.compress_error)
            )
        } catch (e: Throwable) {
            e.printStackTrace()
            LogUtils.error("FDataManagerService", "exportAppData", e)
            return FMessageResult.buildError(FCore.getContext().getString(R.string.export_data_error))
        } finally {
            data.recycle()
            FileUtils.deleteDir(tmpDir)
        }
        return res
    }

    override fun importAppData(userId: Int, inFile: String): FMessageResult {

        val res: FMessageResult
        var zipFile: ZipFile? = null
        try {
            LogUtils.debug("FDataManagerService", "importAppData userId: $userId, file: $inFile")

            zipFile = ZipFile(inFile)
            // A missing app.data entry makes getEntry return null and getInputStream throw, which
            // the outer catch turns into parse_data_error.
            val tmpEntry = zipFile.getEntry("app.data")
            val tmpEntryInputSteam = zipFile.getInputStream(tmpEntry)
            val dataArray = tmpEntryInputSteam.use { it.readBytes() }
            val data = Parcel.obtain()
            data.unmarshall(dataArray, 0, dataArray.size)
            data.setDataPosition(0)

            val appData = try {
                FAppData(data)
            } finally {
                data.recycle()
            }
            LogUtils.debug("FDataManagerService", "appData $appData")

            val packageName = appData.packageName

            // The package name comes from the archive itself, so data restores only into that
            // package, and only if it is installed for userId.
            if (!PackageManagerService.get().isPackageInstalled(packageName, userId)) {
                return FMessageResult.buildError(FCore.getContext().getString(R.string.not_install_app))
            }
            val privateDir = AppDataPaths.privateDir(packageName, userId)
            val externalDir = AppDataPaths.externalDir(packageName, userId)

            // Every entry is checked before anything is written, so an archive with an escaping
            // path leaves both directories untouched.
            if (!entriesStayInside(zipFile, "private/", privateDir) ||
                !entriesStayInside(zipFile, "external/", externalDir)
            ) {
                return FMessageResult.buildError(FCore.getContext().getString(R.string.decompression_error))
            }

            val files = arrayListOf<ZipArchiver.ZipEntrySpec>()
            files.add(
                ZipArchiver.ZipEntrySpec(
                    sourcePath = "private/",
                    targetPath = privateDir.absolutePath
                )
            )
            files.add(
                ZipArchiver.ZipEntrySpec(
                    sourcePath = "external/",
                    targetPath = externalDir.absolutePath
                )
            )

            ProcessManager.get().stopPackage(packageName, userId)

            // Backups sit beside the originals, so a private directory at /x/pkg is copied to
            // /x/pkg_bak.
            val privateBak = File("${AppDataPaths.privateDir(packageName, userId)}_bak")
            val externalBak = File("${AppDataPaths.externalDir(packageName, userId)}_bak")

            FileUtils.copy(privateDir, privateBak)
            FileUtils.copy(externalDir, externalBak)

            // An exception from decompress counts as failure just like a false return, so both
            // take the rollback path.
            val decompression = runCatching { ZipArchiver.decompress(filesPaths = files, zipFile = inFile) }.getOrDefault(false)
            // 重要：如果解压失败需要需要回退
            if (!decompression) {
                // On failure what was extracted goes, the backups are copied back and kept on disk.
                FileUtils.deleteDir(privateDir)
                FileUtils.deleteDir(externalDir)
                FileUtils.copy(privateBak, privateDir)
                FileUtils.copy(externalBak, externalDir)
                return FMessageResult.buildError(FCore.getContext().getString(R.string.decompression_error))
            }

            FileUtils.deleteFile(privateBak)
            FileUtils.deleteFile(externalBak)

            val mgr = AccountManagerService.instance
            // Accounts are appended only after extraction succeeded; a failed extraction returns
            // before any account is added.
            mgr.getUserAccounts(userId).accounts.addAll(appData.accounts)
            // saved, so the app's own process reads them from the store
            mgr.save()

            Trace.endSection()
            LogUtils.debug("FDataManagerService", "decompression $decompression")
            res = FMessageResult.buildSuccess()
        } catch (e: Throwable) {
            e.printStackTrace()
            LogUtils.error("FDataManagerService", "importAppData", e)
            return FMessageResult.buildError(FCore.getContext().getString(R.string.parse_data_error))
        } finally {
            FileUtils.closeAll(zipFile)
        }

        return res
    }

    /**
     * Returns false if any entry under prefix resolves, once canonicalised, outside targetDir;
     * entries with other prefixes are skipped.
     */
    private fun entriesStayInside(zipFile: ZipFile, prefix: String, targetDir: File): Boolean {
        val base = targetDir.canonicalFile
        for (entry in zipFile.entries()) {
            if (!entry.name.startsWith(prefix)) continue
            val dest = File(base, entry.name.substring(prefix.length)).canonicalFile
            // The added separator rejects siblings: with base /d/app, private/../app2/f gives
            // /d/app2/f, which starts with /d/app but not /d/app/, so it fails.
            if (dest != base && !dest.path.startsWith(base.path + File.separator)) return false
        }
        return true
    }


}
