/*
 * Reflective instance view of IServiceConnection, so a connection can be told of a bound service
 * through the three-argument connected.
 */
package com.zenvolix.mirror.android.app

import android.content.ComponentName
import android.os.IBinder
import top.niunaijun.blackreflection.annotation.BClassName

/** IServiceConnection from Oreo on, whose connected takes a dead flag. */
@BClassName("android.app.IServiceConnection")
interface IServiceConnectionOContext {
    fun connected(name: ComponentName?, service: IBinder?, dead: Boolean)
}
