/*
 * Reflective static view of ServiceManager, for looking up a system service binder by name and
 * listing the registered service names.
 */
package com.zenvolix.mirror.android.os

import android.os.IBinder
import top.niunaijun.blackreflection.annotation.BClassName

/** Static side of the hidden ServiceManager. */
@BClassName("android.os.ServiceManager")
interface ServiceManagerStatic {
    fun getService(name: String?): IBinder?

    /** Non-null: the caller hands it straight to MutableCollection.addAll(Array). */
    fun listServices(): Array<String>
}
