/*
 * Holds app-wide switches and counts in one MMKV store opened in multi-process mode, so every
 * process of the app shares the same values. Each property hands its reads and writes to a
 * delegate built from a storage key, a default and the shared mmkv instance. Callers just get or
 * set the property. Two properties stand apart: stablePattern infers its type from its default,
 * and useOptRule uses a different delegate class.
 */
package unnamed

import android.os.Build
import com.tencent.mmkv.MMKV

@Suppress("SameParameterValue", "SameParameterValue")
object SystemConfig {

    /**
     * The store is opened once, when the object is first used. It is shared by every delegate
     * below, so all keys live in the same "f_system_config" file.
     */
    private val mmkv: MMKV = MMKV.mmkvWithID("f_system_config", MMKV.MULTI_PROCESS_MODE)

    var hidePath: Boolean by MmkvProperty("_hide_path", defaultValue = false, mmkv)

    var hideRoot: Boolean by MmkvProperty("_hide_root", defaultValue = false, mmkv)

    var hideSim: Boolean by MmkvProperty("_hide_sim", defaultValue = false, mmkv)

    var hideVPN: Boolean by MmkvProperty("_hide_vpn", defaultValue = false, mmkv)

    var visitExternalApp: Boolean by MmkvProperty("_visible_external_app", defaultValue = false, mmkv)

    var disableKill: Boolean by MmkvProperty("_disable_kill", defaultValue = false, mmkv)

    /**
     * No type is declared, so the type comes from the default true and is Boolean.
     */
    var stablePattern by MmkvProperty("_stable_pattern", true, mmkv)

    var disableNetwork: Boolean by MmkvProperty("_disable_network", defaultValue = false, mmkv)

    /**
     * Integer setting that falls back to 3 when unset. preloadApplicationCount below works the
     * same way, with 2.
     */
    var preloadProcessCount: Int by MmkvProperty("_preload_process", defaultValue = 3, mmkv)

    var enableLauncherView: Boolean by MmkvProperty("_enable_launcher_view", defaultValue = true, mmkv)

    var allowSystemInteraction: Boolean by MmkvProperty("_allow_system_interaction", defaultValue = true, mmkv)

    var allowSecurityKeyboard: Boolean by MmkvProperty("_allow_security_keyboard", defaultValue = false, mmkv)

    var backToHome: Boolean by MmkvProperty("_back_to_home", defaultValue = false, mmkv)

    var useHook: Boolean by MmkvProperty("_use_hook", defaultValue = false, mmkv)

    var virtualUid: Boolean by MmkvProperty("_virtual_uid", defaultValue = true, mmkv)

    var overrideOpPackageName: Boolean by MmkvProperty("_override_opPackageName", defaultValue = false, mmkv)

    var preloadApplication: Boolean by MmkvProperty("_preload_application", defaultValue = true, mmkv)

    var preloadApplicationCount: Int by MmkvProperty("_preload_application_count", defaultValue = 2, mmkv)

    /**
     * Built with MmkvBackedProperty rather than MmkvProperty, so its read and write behaviour
     * comes from that class.
     */
    var useOptRule by MmkvBackedProperty("_opt_f_rule", false, mmkv)

    var autoForeground: Boolean by MmkvProperty("_auto_foreground", defaultValue = false, mmkv)

    @JvmStatic
    var lastLevel: Int by MmkvProperty("_last_level", defaultValue = Build.VERSION.SDK_INT, mmkv)

    var keepAppDataOnAutoUninstall: Boolean by MmkvProperty("_keep_app_data_on_auto_uninstall", defaultValue = true, mmkv)

    /**
     * Also exposed as a static accessor for Java callers. It defaults to true.
     */
    @JvmStatic
    var killPackageAndRemoveTask: Boolean by MmkvProperty("_kill_package_and_remove_task", defaultValue = true, mmkv)

}
