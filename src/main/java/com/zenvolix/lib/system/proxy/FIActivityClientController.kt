package com.zenvolix.lib.system.proxy

import unnamed.HookTarget
import unnamed.ProxyTarget
import unnamed.ServiceProxy

/**
 * The activity hooks (FActivityCommon) on IActivityClientController, where an activity reports
 * its life cycle and asks for its task and caller from S on.
 */
@HookTarget(FActivityCommon::class)
@ProxyTarget("android.app.IActivityClientController")
class FIActivityClientController : ServiceProxy()
