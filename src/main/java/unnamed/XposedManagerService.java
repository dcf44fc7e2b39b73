/*
 * Reads and writes the module switches in the multi-process store, so every process sees the same
 * values. The module list comes from scanning the package manager's settings for the module
 * install flag. Nothing needs starting, so both lifecycle calls are empty.
 */
package unnamed;

import com.zenvolix.lib.abs.ISystemService;
import com.zenvolix.lib.common.pm.InstallOption;
import com.zenvolix.lib.common.pm.InstalledPackage;
import com.zenvolix.lib.system.server.pm.FPackageSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The Xposed switchboard: a global switch and one switch per module, kept in Storage.kv
 * ("_xposed_enable", "_xposed_module_<package>"). Modules are the packages installed with
 * InstallOption flag 4 (as user -4).
 */
public class XposedManagerService extends XposedManagerStub implements ISystemService {
    /**
     * The single instance that SystemServiceStarter registers by name.
     */
    public static final XposedManagerService instance = new XposedManagerService();

    @Override
    public void systemReady() {
    }

    @Override
    public void systemStarted() {
    }

    public boolean isEnabled() {
        // A key that was never written reads as false, so the global switch starts off.
        return Storage.getKv().decodeBool("_xposed_enable", false);
    }

    public void setEnable(boolean enable) {
        Storage.getKv().encode("_xposed_enable", enable);
    }

    public boolean isModuleEnabled(String packageName) {
        // A null package is never enabled. Each module has its own key, so switching one leaves
        // the others untouched.
        return packageName != null && Storage.getKv().decodeBool("_xposed_module_" + packageName, false);
    }

    public void setModuleEnable(String packageName, boolean enable) {
        // A null package is ignored, and no key is written.
        if (packageName != null) Storage.getKv().encode("_xposed_module_" + packageName, enable);
    }

    public List<InstalledPackage> getInstalledExPackages() {
        List<InstalledPackage> modules = new ArrayList<>();
        PackageManagerService pms = (PackageManagerService) PackageManagerService.get();
        // The scan runs under the map's own lock, so writers that take the same lock can't change
        // it mid-scan.
        synchronized (pms.packageSettings) {
            for (FPackageSettings ps : pms.packageSettings.values()) {
                if (!ps.getInstallOption().isFlag(InstallOption.FLAG_XPOSED)) continue;
                InstalledPackage module = new InstalledPackage();
                // Every module gets user -4, whatever users it is installed for, and only its
                // package name is filled in.
                module.setUserId(-4);
                module.setPackageName(ps.getPackageName());
                modules.add(module);
            }
        }
        return modules;
    }
}
