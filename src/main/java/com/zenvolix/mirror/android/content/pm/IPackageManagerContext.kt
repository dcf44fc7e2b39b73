/*
 * Reflective view of IPackageManager before T, where getPackageInfo and getApplicationInfo take
 * int flags; IPackageManagerTContext covers the long form.
 */
package com.zenvolix.mirror.android.content.pm

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import top.niunaijun.blackreflection.annotation.BClassName

/** Instance side of the hidden IPackageManager before T (int flags). */
@BClassName("android.content.pm.IPackageManager")
interface IPackageManagerContext {
    fun getPackageInfo(packageName: String?, flags: Int, userId: Int): PackageInfo?

    fun getApplicationInfo(packageName: String?, flags: Int, userId: Int): ApplicationInfo?
}
