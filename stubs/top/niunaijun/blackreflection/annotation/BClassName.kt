// A stand-in for the BlackReflection library (top.niunaijun.blackreflection), written from this project's callers.
package top.niunaijun.blackreflection.annotation

/** Names the hidden Android class a mirror interface stands for, e.g. "android.content.pm.ParceledListSlice". */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class BClassName(val value: String)
