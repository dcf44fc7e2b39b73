package unnamed

import com.zenvolix.lib.common.pm.InstallOption
import com.zenvolix.lib.system.server.pm.FPackageSettings

class PackageAccountCleaner : CleanupStep {

    override fun execute(ps: FPackageSettings, option: InstallOption, userId: Int): Int {
        val pkgName = ps.pkg!!.packageName
        FileUtils.deleteFile(AppDataPaths.dataDir(pkgName, userId))
        FileUtils.deleteFile(AppDataPaths.cacheDir(pkgName, userId))
        FileUtils.deleteFile(AppDataPaths.externalDir(pkgName, userId))

        val accounts = AccountManagerService.get().getUserAccounts(userId)
        val accountsRemove = accounts.accounts.filter {
            pkgName == it.packageName
        }
        accountsRemove.forEach {
            val account = accounts.findAccount(it.account)
            accounts.accounts -= account ?: return@forEach
            LogUtils.log("AccountManagerService", "delete account $it")
        }

        return 0
    }
}
