package unnamed

import com.zenvolix.mirror.android.content.pm.ParceledListSliceContext
import top.niunaijun.blackreflection.BlackReflection

/**
 * Instance mirror over a ParceledListSlice: getList() on every release, append/setLastSlice for
 * the old no-arg slice. A null or foreign slice answers null/false instead of throwing.
 */
fun wrapSlice(slice: Any?): ParceledListSliceContext =
    BlackReflection.create(ParceledListSliceContext::class.java, slice, false)
