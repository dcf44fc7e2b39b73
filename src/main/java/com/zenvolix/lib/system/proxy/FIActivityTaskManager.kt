package com.zenvolix.lib.system.proxy

import unnamed.HookTarget
import unnamed.ProxyTarget
import unnamed.ServiceProxy

/**
 * The activity hooks (FActivityCommon) on IActivityTaskManager, where Android starts activities
 * and lists tasks from Q on (the Intent of startActivity fourth, as FActivityCommon reads it on R+).
 */
@HookTarget(FActivityCommon::class)
@ProxyTarget("android.app.IActivityTaskManager")
class FIActivityTaskManager : ServiceProxy()
