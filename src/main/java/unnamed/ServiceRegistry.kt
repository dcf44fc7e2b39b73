/*
 * Shared between threads as a ConcurrentHashMap, which rejects null keys and values even though
 * the type allows null.
 */
package unnamed

import android.os.IBinder
import java.util.concurrent.ConcurrentHashMap

/** The system side's binders by service name, as FSystemProvider hands them out ("fv_service"). */
object ServiceRegistry {
    @JvmField
    val services: MutableMap<String, IBinder?> = ConcurrentHashMap()
}
