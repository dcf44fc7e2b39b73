/*
 * Reflective static view of IApplicationThread.Stub, the O+ way to turn a binder into the
 * application thread interface.
 */
package com.zenvolix.mirror.android.app

import android.os.IBinder
import android.os.IInterface
import top.niunaijun.blackreflection.annotation.BClassName

/** Static side of the hidden IApplicationThread.Stub (O+). */
@BClassName("android.app.IApplicationThread\$Stub")
interface IApplicationThreadOreoStubStatic {
    fun asInterface(binder: IBinder?): IInterface?
}
