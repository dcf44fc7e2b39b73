/*
 * Reflective view of ActivityManagerNative's static members, bound by BClassName.
 */
package com.zenvolix.mirror.android.app

import top.niunaijun.blackreflection.annotation.BClassName

/** Static side of ActivityManagerNative: getDefault() is the real IActivityManager. */
@BClassName("android.app.ActivityManagerNative")
interface ActivityManagerNativeStatic {
    /**
     * Read as the static getDefault() call.
     */
    val default: Any?
}
