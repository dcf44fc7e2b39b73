package unnamed

import android.content.Intent
import com.zenvolix.lib.abs.ISystemService

/**
 * The server's virtual activity manager ("activity_manager"): a launch goes through the activity
 * stack to a host stub activity; a preload starts the app's process in a free slot.
 */
class ActivityManagerService private constructor() : IFActivityManagerService.Stub(), ISystemService {
    private val stack by lazy { ActivityStackManager() }

    override fun systemReady() {}

    override fun systemStarted() {}

    override fun launch(intent: Intent, userId: Int) {
        stack.startActivity2(userId, intent, null, null, null, -1, 0, null)
    }

    override fun preloadApplication(packageName: String, processName: String, userId: Int) {
        val info = PackageManagerService.get().getApplicationInfo(packageName, 0, userId) ?: return
        ProcessManager.get().startProcess(processName, packageName, info.uid, userId, -1)
    }

    companion object {
        @JvmField
        val instance = ActivityManagerService()
    }
}
