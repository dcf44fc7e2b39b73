/*
 * Gives reflective access to a channel group's id and its channel list; _set_mId writes the id in
 * place.
 */
package com.zenvolix.mirror.android.app

import android.app.NotificationChannel
import top.niunaijun.blackreflection.annotation.BClassName

/** Private fields of a NotificationChannelGroup (mId is final; the write goes through anyway). */
@BClassName("android.app.NotificationChannelGroup")
interface NotificationChannelGroupContext {
    fun mId(): String?

    fun _set_mId(value: String?)

    fun mChannels(): List<NotificationChannel>?
}
