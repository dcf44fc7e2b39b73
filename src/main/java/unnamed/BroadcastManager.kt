/*
 * Turns every intent filter of a virtual package's manifest receivers into its own host
 * registration, and keeps the resulting list under the package name. The settings and the
 * dispatcher are read only when a broadcast arrives. A package whose settings are gone by then, or
 * a dispatcher that is still null, drops the broadcast without notice.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.zenvolix.lib.FCore
import com.zenvolix.lib.system.server.pm.FPackage

/**
 * The manifest receivers of virtual packages, registered on the host: a broadcast one of them
 * declares is handed to [dispatcher] once for each user the package is installed for, with the
 * intent aimed at the virtual receiver. The activity manager sets the dispatcher.
 */
class BroadcastManager(@JvmField val packageSettings: PackageSettingsManager) {

    /**
     * Host receivers by package name; a new registration replaces the whole list, and writers lock
     * on the map itself.
     */
    @JvmField
    val receivers = HashMap<String, List<BroadcastReceiver>>()

    @JvmField
    var dispatcher: ((intent: Intent, userId: Int) -> Unit)? = null

    fun registerPackageReceiver(pkg: FPackage) {
        val registered = ArrayList<BroadcastReceiver>()
        for (r in pkg.receivers) {
            for (filter in r.intents) {
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        // Settings are looked up at delivery, not at registration, so users added
                        // later are reached too.
                        val ps = packageSettings.getSettings(pkg.packageName) ?: return
                        for ((userId, state) in ps.userStates) {
                            // Each user gets its own Intent copy, so setting the component never
                            // changes the host's intent or another user's copy.
                            if (state.installed) dispatcher?.invoke(Intent(intent).setComponent(r.componentName), userId)
                        }
                    }
                }
                val hostFilter = IntentFilter(filter)
                // The flags overload exists from Android O; exporting lets broadcasts sent by
                // other apps reach the host receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) FCore.context.registerReceiver(receiver, hostFilter, Context.RECEIVER_EXPORTED)
                else FCore.context.registerReceiver(receiver, hostFilter)
                registered.add(receiver)
            }
        }
        synchronized(receivers) { receivers[pkg.packageName] = registered }
    }
}
