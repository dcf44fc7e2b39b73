/*
 * Caches the activity manager handle, reuses it while its binder still answers a ping, and fetches
 * it again otherwise: the in-process instance on the server, or a proxy from FCore's service
 * lookup elsewhere.
 */
package unnamed

import com.zenvolix.lib.FCore

/** Hands out the virtual activity manager: the local service in the server, its binder elsewhere. */
class ActivityManagerServiceHolder private constructor() {
    private var cached: IFActivityManagerService? = null

    fun getService(): IFActivityManagerService {
        // A dead remote fails the ping, so a restarted server's binder is fetched again.
        cached?.takeIf { it.asBinder().pingBinder() }?.let { return it }
        cached = if (FCore.isServer) ActivityManagerService.instance
        else IFActivityManagerService.Stub.asInterface(FCore.get().getService("activity_manager"))
        return cached ?: throw IllegalStateException("no activity_manager service")
    }

    companion object {
        @JvmField
        val instance = ActivityManagerServiceHolder()

        @JvmStatic
        fun get(): IFActivityManagerService = instance.getService()

        @JvmStatic
        fun getActivityManagerService(): IFActivityManagerService = instance.getService()
    }
}
