/*
 * Reads the package name, flags and user id held by an ApplicationInfoQuery; the T variant reads
 * the same fields with long flags.
 */
package com.zenvolix.mirror.android.content.pm

import top.niunaijun.blackreflection.annotation.BClassName

/** Fields of the package-private PackageManager.ApplicationInfoQuery before T (int flags). */
@BClassName("android.content.pm.PackageManager\$ApplicationInfoQuery")
interface PackageManagerApplicationInfoQueryContext {
    fun packageName(): String?

    fun flags(): Int

    fun userId(): Int
}
