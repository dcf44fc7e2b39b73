/*
 * Builds a hidden UserInfo from an id, name and flags, and reads its FLAG_PRIMARY constant by
 * reflection.
 */
package com.zenvolix.mirror.android.content.pm

import top.niunaijun.blackreflection.annotation.BClassName

/** Static side and constructors of the hidden android.content.pm.UserInfo. */
@BClassName("android.content.pm.UserInfo")
interface UserInfoStatic {
    fun _new(id: Int, name: String?, flags: Int): Any?

    fun FLAG_PRIMARY(): Int
}
