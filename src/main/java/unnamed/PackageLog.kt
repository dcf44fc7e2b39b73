/*
 * Top-level logging shortcuts that forward straight to LogUtils.
 */
package unnamed

/** Logs msg under this string as the tag. */
fun String.logI(msg: String) = LogUtils.i(this, msg)

fun log(tag: String, msg: String) = LogUtils.log(tag, msg)
