package unnamed

import android.app.ActivityThread
import android.app.IApplicationThread
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.IBinder
import com.zenvolix.lib.FCore
import com.zenvolix.lib.common.AppConfig
import com.zenvolix.lib.common.am.ReceiverData

/**
 * A virtual app's process as the system side reaches it: the IFActivityThread binder it answers
 * "_init_" with (ProxyContentProvider). Running the app's own components here (providers,
 * receivers, services) is not written yet; those calls fail with UnsupportedOperationException.
 */
object ActivityThreadHook : IFActivityThread.Stub() {

    @JvmStatic
    val instance: ActivityThreadHook
        get() = this

    /** The binder handed to the system side. */
    @JvmStatic
    val appThreadInstance: IBinder
        get() = this

    @JvmStatic
    fun setAppConfig(config: AppConfig) {
        ActivityThreadHolder.mAppConfig = config
    }

    @JvmStatic
    fun hasAppConfig(): Boolean = ActivityThreadHolder.mAppConfig != null

    /** This process's IApplicationThread binder. */
    val appThread: IBinder?
        @JvmName("appThread") get() = getAppThread()

    private fun applicationThread(): IApplicationThread? = ActivityThreadHelper.currentActivityThread?.let {
        ActivityThread::class.java.getMethod("getApplicationThread").invoke(it) as IApplicationThread
    }

    override fun getAppThread(): IBinder? = applicationThread()?.asBinder()

    override fun setProcessState(processState: Int) {
        applicationThread()?.setProcessState(processState)
    }

    /** The file a file or content Uri of this process stands for, or null. */
    override fun getTypeForUri(uri: Uri?): String? = when (uri?.scheme) {
        ContentResolver.SCHEME_FILE -> uri.path
        ContentResolver.SCHEME_CONTENT -> runCatching {
            FCore.getContext().contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull()
        else -> null
    }

    private fun notHere(): Nothing =
        throw UnsupportedOperationException("virtual app components do not run in this process yet")

    override fun prepare() = notHere()
    override fun release() = notHere()
    override fun attachProvider(providerInfo: ProviderInfo?): IBinder? = notHere()
    override fun scheduleReceiver(receiverData: ReceiverData?) = notHere()
    override fun bindService(token: IBinder?, serviceInfo: ServiceInfo?, bindIntent: Intent?): Boolean = notHere()
    override fun startService(token: IBinder?, startIntent: Intent?, startId: Int, flags: Int): Int = notHere()
    override fun stopService(token: IBinder?) = notHere()
    override fun unbindService(token: IBinder?, bindIntent: Intent?) = notHere()
    override fun peekService(token: IBinder?, bindIntent: Intent?): IBinder? = notHere()
    override fun isBound(token: IBinder?, bindIntent: Intent?): Boolean = notHere()
}
