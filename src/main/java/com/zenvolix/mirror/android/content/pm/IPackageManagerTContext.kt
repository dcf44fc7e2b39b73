/*
 * Counterpart of IPackageManagerContext for T and later: the same two lookups by package name and
 * user, with long flags.
 */
package com.zenvolix.mirror.android.content.pm

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import top.niunaijun.blackreflection.annotation.BClassName

/** Instance side of the hidden IPackageManager from T on (long flags). */
@BClassName("android.content.pm.IPackageManager")
interface IPackageManagerTContext {
    fun getPackageInfo(packageName: String?, flags: Long, userId: Int): PackageInfo?

    fun getApplicationInfo(packageName: String?, flags: Long, userId: Int): ApplicationInfo?
}
