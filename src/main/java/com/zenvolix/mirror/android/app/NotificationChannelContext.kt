/*
 * Reads and writes a NotificationChannel's private mId field by reflection.
 */
package com.zenvolix.mirror.android.app

import top.niunaijun.blackreflection.annotation.BClassName

/** Private fields of a NotificationChannel. */
@BClassName("android.app.NotificationChannel")
interface NotificationChannelContext {
    fun mId(): String?

    fun _set_mId(value: String?)
}
