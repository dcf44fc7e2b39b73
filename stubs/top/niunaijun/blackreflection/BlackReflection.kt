// A stand-in for the BlackReflection library (top.niunaijun.blackreflection), written from this project's callers.
package top.niunaijun.blackreflection

import top.niunaijun.blackreflection.utils.ClassUtil
import java.lang.reflect.AccessibleObject
import java.lang.reflect.Field
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Mirrors are interfaces annotated with the hidden class they stand for. [create] answers a proxy
 * whose calls reflect on that class, over [target] (null: the static side):
 * `x()` reads field x (or calls method x when no such field exists), `_set_x(v)` writes field x,
 * `_check_x()` returns field or method x or null, `_new(args)` calls a constructor, any other call
 * goes to the method of the same name. With withException false a failure answers null (or the
 * primitive default); with true it is thrown.
 */
object BlackReflection {
    @JvmStatic
    fun <T> create(mirror: Class<T>, target: Any?, withException: Boolean): T =
        mirror.cast(Proxy.newProxyInstance(mirror.classLoader, arrayOf(mirror), Handler(mirror, target, withException)))

    private class Handler(val mirror: Class<*>, val target: Any?, val withException: Boolean) : InvocationHandler {
        override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
            val a: Array<out Any?> = args ?: emptyArray()
            if (method.declaringClass == Any::class.java) {
                return when (method.name) {
                    "equals" -> proxy === a[0]
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> "${mirror.name}($target)"
                }
            }
            val name = method.name
            return try {
                val hidden = ClassUtil.classReady(mirror) ?: throw ClassNotFoundException(mirror.name)
                val result = when {
                    name == "_new" -> {
                        val ctor = runCatching { hidden.getDeclaredConstructor(*method.parameterTypes) }.getOrNull()
                            ?: hidden.declaredConstructors.firstOrNull { fits(it.parameterTypes, a) }
                            ?: throw NoSuchMethodException("${hidden.name}.<init>")
                        ctor.open()
                        ctor.newInstance(*a)
                    }
                    name.startsWith("_check_") -> name.removePrefix("_check_").let { findField(hidden, it) ?: findMethod(hidden, it, null, null) }
                    name.startsWith("_set_") && a.size == 1 -> {
                        (findField(hidden, name.removePrefix("_set_")) ?: throw NoSuchFieldException(name)).set(target, a[0])
                        null
                    }
                    else -> {
                        // Whether a call reads a field or invokes a method is decided here by
                        // looking the name up, which is this stub's own rule; the library decides
                        // by annotations on the mirror method, such as BField and BMethod.
                        val field = if (a.isEmpty()) findField(hidden, name) else null
                        if (field != null) {
                            field.get(target)
                        } else {
                            val m = findMethod(hidden, name, method.parameterTypes, a)
                                ?: throw NoSuchMethodException("${hidden.name}.$name")
                            m.invoke(target, *a)
                        }
                    }
                }
                val type = method.returnType
                if (type == Void.TYPE) null
                else if (result == null || box(type).isInstance(result)) result ?: defaultOf(type)
                else throw ClassCastException("${result.javaClass.name} is not ${type.name}")
            } catch (e: Throwable) {
                if (withException) throw (e as? InvocationTargetException)?.targetException ?: e
                defaultOf(method.returnType)
            }
        }
    }

    /** Classes to search: the class, its superclasses and interfaces, nearest first. */
    private fun lineage(cls: Class<*>): List<Class<*>> {
        val out = LinkedHashSet<Class<*>>()
        val queue = ArrayDeque(listOf(cls))
        while (queue.isNotEmpty()) {
            val c = queue.removeFirst()
            if (out.add(c)) {
                c.superclass?.let(queue::add)
                queue.addAll(c.interfaces)
            }
        }
        return out.toList()
    }

    private fun findField(cls: Class<*>, name: String): Field? =
        lineage(cls).firstNotNullOfOrNull { c -> c.declaredFields.firstOrNull { it.name == name } }?.also { it.open() }

    /** By the mirror's parameter types first, then by name, argument count and assignability; null args = any. */
    private fun findMethod(cls: Class<*>, name: String, types: Array<Class<*>>?, args: Array<out Any?>?): Method? =
        lineage(cls).firstNotNullOfOrNull { c ->
            (if (types != null) runCatching { c.getDeclaredMethod(name, *types) }.getOrNull() else null)
                ?: c.declaredMethods.firstOrNull { it.name == name && (args == null || fits(it.parameterTypes, args)) }
        }?.also { it.open() }

    private fun fits(params: Array<Class<*>>, args: Array<out Any?>): Boolean =
        params.size == args.size && params.indices.all { i ->
            args[i]?.let { box(params[i]).isInstance(it) } ?: !params[i].isPrimitive
        }

    private fun AccessibleObject.open() = runCatching { isAccessible = true }

    private fun box(type: Class<*>): Class<*> = if (type.isPrimitive) type.kotlin.javaObjectType else type

    private fun defaultOf(type: Class<*>): Any? = when (type) {
        java.lang.Boolean.TYPE -> false
        java.lang.Character.TYPE -> 0.toChar()
        java.lang.Byte.TYPE -> 0.toByte()
        java.lang.Short.TYPE -> 0.toShort()
        java.lang.Integer.TYPE -> 0
        java.lang.Long.TYPE -> 0L
        java.lang.Float.TYPE -> 0f
        java.lang.Double.TYPE -> 0.0
        else -> null
    }
}
