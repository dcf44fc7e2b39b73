/*
 * Reflective static view of ContentProviderNative, whose asInterface turns a provider binder into
 * the IContentProvider interface.
 */
package com.zenvolix.mirror.android.content

import android.os.IBinder
import android.os.IInterface
import top.niunaijun.blackreflection.annotation.BClassName

/** Static side of the hidden ContentProviderNative. */
@BClassName("android.content.ContentProviderNative")
interface ContentProviderNativeStatic {
    fun asInterface(binder: IBinder?): IInterface?
}
