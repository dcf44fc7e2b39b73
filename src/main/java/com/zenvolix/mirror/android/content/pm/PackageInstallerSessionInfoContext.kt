/*
 * Writes the hidden active flag and appPackageName of a SessionInfo by reflection, so a session
 * description can be filled in.
 */
package com.zenvolix.mirror.android.content.pm

import top.niunaijun.blackreflection.annotation.BClassName

/** Hidden public fields of a PackageInstaller.SessionInfo. */
@BClassName("android.content.pm.PackageInstaller\$SessionInfo")
interface PackageInstallerSessionInfoContext {
    fun _set_active(value: Boolean)

    fun _set_appPackageName(value: String?)
}
