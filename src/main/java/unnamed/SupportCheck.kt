/*
 * Returns true only when BuildCompat.isS() holds and ClassUtil resolves the
 * AttributionSourceContext mirror class to a non-null value.
 */
package unnamed

import com.zenvolix.lib.utils.compat.BuildCompat
import com.zenvolix.mirror.android.content.AttributionSourceContext

import top.niunaijun.blackreflection.utils.ClassUtil

object SupportCheck : () -> Boolean {
    override fun invoke(): Boolean {
        return BuildCompat.isS()
                && ClassUtil.classReady(AttributionSourceContext::class.java) != null
    }
}
