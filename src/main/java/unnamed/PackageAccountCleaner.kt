/*
 * A cleanup step for one package and user: deletes its data, cache and external directories,
 * removes the accounts that package owns, and returns 0.
 */
package unnamed

import com.zenvolix.lib.common.pm.InstallOption
import com.zenvolix.lib.system.server.pm.FPackageSettings

class PackageAccountCleaner : CleanupStep {

    override fun execute(ps: FPackageSettings, option: InstallOption, userId: Int): Int {
        // Throws if the settings hold no parsed package.
        val pkgName = ps.pkg!!.packageName
        FileUtils.deleteFile(AppDataPaths.dataDir(pkgName, userId))
        FileUtils.deleteFile(AppDataPaths.cacheDir(pkgName, userId))
        FileUtils.deleteFile(AppDataPaths.externalDir(pkgName, userId))

        // The saved store, read again if another process changed it; each removal is saved.
        val service = AccountManagerService.get()
        val accounts = service.getUserAccounts(userId)
        // filter builds a new list while the lock is held, so the removal loop below iterates a
        // copy, not the live collection.
        val accountsRemove = synchronized(accounts.lock) {
            accounts.accounts.filter { pkgName == it.packageName }
        }
        accountsRemove.forEach {
            service.removeAccountInternal(accounts, it.account)
            LogUtils.log("AccountManagerService", "delete account $it")
        }

        return 0
    }
}
