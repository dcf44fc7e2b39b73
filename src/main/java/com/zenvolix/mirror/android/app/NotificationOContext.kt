/*
 * Gives reflective access to a Notification's channel id and group key. Each _check_ lets callers
 * test for the field before reading or writing it.
 */
package com.zenvolix.mirror.android.app

import top.niunaijun.blackreflection.annotation.BClassName

/** Private fields a Notification has from O on; each _check_ answers null when its field is absent. */
@BClassName("android.app.Notification")
interface NotificationOContext {
    fun _check_mChannelId(): Any?

    fun mChannelId(): String?

    fun _set_mChannelId(value: String?)

    fun _check_mGroupKey(): Any?

    fun mGroupKey(): String?

    fun _set_mGroupKey(value: String?)
}
