/*
 * Gives Java and Kotlin callers a named way to get a slice mirror.
 */
package unnamed

import com.zenvolix.mirror.android.content.pm.ParceledListSliceContext

object ReflectionMirrors {
    /** The same instance mirror as [wrapSlice]. */
    fun parceledListSlice(slice: Any?): ParceledListSliceContext = wrapSlice(slice)
}
