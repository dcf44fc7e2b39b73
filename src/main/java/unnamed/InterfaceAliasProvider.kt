/*
 * Maps binder descriptors to the class names used for stub generation; only IMountService is
 * listed.
 */
package unnamed

import java.util.HashMap

internal object InterfaceAliasProvider : () -> HashMap<String, String> {
    override fun invoke(): HashMap<String, String> {
        return HashMap<String, String>().apply {
            put("IMountService", "android.os.storage.IMountService")
        }
    }
}
