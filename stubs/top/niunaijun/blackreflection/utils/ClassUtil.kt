// A stand-in for the BlackReflection library (top.niunaijun.blackreflection), written from this project's callers.
package top.niunaijun.blackreflection.utils

import top.niunaijun.blackreflection.annotation.BClassName
import java.util.concurrent.ConcurrentHashMap

object ClassUtil {
    private val ready = ConcurrentHashMap<Class<*>, Any>()
    private val absent = Any()

    /** The hidden class named by the mirror's [BClassName], or null when the mirror names none or it is absent. */
    @JvmStatic
    fun classReady(mirror: Class<*>): Class<*>? {
        val found = ready.getOrPut(mirror) {
            val name = mirror.getAnnotation(BClassName::class.java)?.value
            listOf(mirror.classLoader, Thread.currentThread().contextClassLoader).firstNotNullOfOrNull { loader ->
                if (name == null) null else runCatching { Class.forName(name, false, loader) }.getOrNull()
            } ?: absent
        }
        return found as? Class<*>
    }
}
