/*
 * On connect, passes on the given component, or the system's name when none was given, and wraps
 * any bound binder in OpenIdBinder; a null binder stays null.
 */
package unnamed

import android.app.IServiceConnection
import android.content.ComponentName
import android.os.IBinder

/** A connection to the OpenID service: the app gets its binder wrapped so calls name the host (OpenIdBinder). */
class IdentifyServiceConnection(private val conn: IServiceConnection, private val component: ComponentName?) : IServiceConnection.Stub() {
    override fun connected(name: ComponentName?, service: IBinder?, dead: Boolean) =
        conn.connected(component ?: name, service?.let { OpenIdBinder(it) }, dead)
}
