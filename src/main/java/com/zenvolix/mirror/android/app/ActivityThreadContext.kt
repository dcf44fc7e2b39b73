/*
 * Reflective view of an ActivityThread instance, bound to the class that BClassName names.
 */
package com.zenvolix.mirror.android.app

import android.app.Service
import android.os.IBinder
import top.niunaijun.blackreflection.annotation.BClassName

/** An android.app.ActivityThread: its running services by token. */
@BClassName("android.app.ActivityThread")
interface ActivityThreadContext {
    fun mServices(): Map<IBinder?, Service>
}
