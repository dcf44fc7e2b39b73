/*
 * Reads the token binder that a BroadcastReceiver.PendingResult keeps, by reflection.
 */
package com.zenvolix.mirror.android.content

import android.os.IBinder
import top.niunaijun.blackreflection.annotation.BClassName

/** Hidden fields of a BroadcastReceiver.PendingResult. */
@BClassName("android.content.BroadcastReceiver\$PendingResult")
interface BroadcastReceiverPendingResultContext {
    fun mToken(): IBinder?
}
