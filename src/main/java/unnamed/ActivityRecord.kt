/*
 * One launch's state. Extending Binder lets the record itself travel as a token and come back in
 * onActivityCreated, where the server casts it back.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Binder
import android.os.IBinder

/**
 * One virtual activity launch, filled by ActivityStackManager.startActivity: the real target
 * (intent, info, component) and the host stub chosen for it (proxyComponentName, proxyIntent).
 */
class ActivityRecord : Binder() {
    /**
     * lateinit fields throw if they are read before startActivity sets them.
     */
    lateinit var intent: Intent
    lateinit var info: ActivityInfo
    /** The virtual app's component, e.g. ComponentName(info.packageName, info.name). */
    var component: ComponentName? = null
    /** The start's resultTo: the calling activity's token. */
    var resultTo: IBinder? = null
    var userId = 0
    lateinit var task: Task
    /** The host stub the launch went to, e.g. "<host>/…ProxyActivity$StandardP3_1". */
    var proxyComponentName: ComponentName? = null
    var proxyIntent: Intent? = null
    var activityToken: IBinder? = null
}
