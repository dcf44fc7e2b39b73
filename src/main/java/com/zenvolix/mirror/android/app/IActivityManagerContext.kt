/*
 * Reflective instance view of IActivityManager that exposes the ten-argument startActivity, so
 * callers can start an activity on the real service.
 */
package com.zenvolix.mirror.android.app

import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import top.niunaijun.blackreflection.annotation.BClassName

/** The real IActivityManager. */
@BClassName("android.app.IActivityManager")
interface IActivityManagerContext {
    fun startActivity(
        caller: Any?, callingPackage: String?, intent: Intent?, resolvedType: String?, resultTo: IBinder?,
        resultWho: String?, requestCode: Int, flags: Int, profilerInfo: Any?, options: Bundle?
    ): Int
}
