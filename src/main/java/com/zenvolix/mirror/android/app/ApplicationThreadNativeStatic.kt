/*
 * Reflective static view of ApplicationThreadNative, used to turn a binder into the application
 * thread interface on releases before O.
 */
package com.zenvolix.mirror.android.app

import android.os.IBinder
import android.os.IInterface
import top.niunaijun.blackreflection.annotation.BClassName

/** Static side of the hidden ApplicationThreadNative, which exists only before O. */
@BClassName("android.app.ApplicationThreadNative")
interface ApplicationThreadNativeStatic {
    fun asInterface(binder: IBinder?): IInterface?
}
