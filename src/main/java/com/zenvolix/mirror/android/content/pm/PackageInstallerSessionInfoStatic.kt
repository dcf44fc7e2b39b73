/*
 * Builds an empty PackageInstaller.SessionInfo through its hidden constructor, to be filled in
 * through PackageInstallerSessionInfoContext.
 */
package com.zenvolix.mirror.android.content.pm

import android.content.pm.PackageInstaller
import top.niunaijun.blackreflection.annotation.BClassName

/** Constructors of PackageInstaller.SessionInfo (the no-arg one is hidden). */
@BClassName("android.content.pm.PackageInstaller\$SessionInfo")
interface PackageInstallerSessionInfoStatic {
    fun _new(): PackageInstaller.SessionInfo?
}
