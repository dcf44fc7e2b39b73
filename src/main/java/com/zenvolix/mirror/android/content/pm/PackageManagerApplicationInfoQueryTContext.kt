/*
 * Reads an ApplicationInfoQuery's package name, flags and user id on T and later, where flags is a
 * long.
 */
package com.zenvolix.mirror.android.content.pm

import top.niunaijun.blackreflection.annotation.BClassName

/** Fields of the package-private PackageManager.ApplicationInfoQuery from T on (long flags). */
@BClassName("android.content.pm.PackageManager\$ApplicationInfoQuery")
interface PackageManagerApplicationInfoQueryTContext {
    fun packageName(): String?

    fun flags(): Long

    fun userId(): Int
}
