/*
 * Collects the library's logging entry points, its background task runner and factories for
 * reflection mirrors of hidden Android classes. Every log call ends in println, which appends any
 * stack trace. Once globalTag is set, println logs under that tag and puts the caller's tag in
 * front of the message. doAsync and runTask submit work to the shared executor and send failures
 * to a handler or the error log. format builds Java source for a forwarding Stub subclass of a
 * binder interface.
 */
package unnamed

import android.util.Log
import com.zenvolix.mirror.android.app.IServiceConnectionOContext
import com.zenvolix.mirror.android.os.HandlerContext
import com.zenvolix.mirror.android.os.ServiceManagerStatic
import top.niunaijun.blackreflection.BlackReflection
import java.lang.ref.WeakReference
import java.lang.reflect.Modifier
import java.util.concurrent.Future

/**
 * The library's log calls, its background runner and the hidden-class mirrors it reaches often.
 */
object LogUtils {

    @JvmStatic
    fun log(tag: String, msg: String) = println(Log.DEBUG, tag, msg, null)

    @JvmStatic
    fun debug(tag: String, msg: String) = println(Log.DEBUG, tag, msg, null)

    @JvmStatic
    fun d(tag: String, msg: String, t: Throwable? = null) = println(Log.DEBUG, tag, msg, t)

    @JvmStatic
    fun i(tag: String, msg: String) = println(Log.INFO, tag, msg, null)

    @JvmStatic
    fun warn(tag: String, msg: String, t: Throwable? = null) = println(Log.WARN, tag, msg, t)

    /**
     * e, error and logFailure are the same ERROR call under three names.
     */
    @JvmStatic
    fun e(tag: String, msg: String, t: Throwable? = null) = println(Log.ERROR, tag, msg, t)

    @JvmStatic
    fun error(tag: String, msg: String, t: Throwable? = null) = println(Log.ERROR, tag, msg, t)

    @JvmStatic
    fun logFailure(tag: String, msg: String, t: Throwable?) = println(Log.ERROR, tag, msg, t)

    /** The tag all lines go under once set (Logger.setTag); the caller's tag then leads the line. */
    @Volatile
    var globalTag: String? = null

    internal fun println(priority: Int, tag: String, msg: String, t: Throwable?) {
        // For example, message "load" with an exception becomes "load", a newline and the
        // exception's stack trace.
        val text = if (t == null) msg else msg + '\n' + Log.getStackTraceString(t)
        // Read once, so the check and the tag used cannot differ if another thread changes it.
        val global = globalTag
        // For example, with globalTag "App", tag "Net" and message "ok", the line is logged under
        // "App" as "Net: ok".
        if (global == null) Log.println(priority, tag, text) else Log.println(priority, global, "$tag: $text")
    }

    /**
     * Runs task on the shared pool with a scope over receiver. A failure goes to exceptionHandler,
     * or to the log when there is none.
     */
    @JvmStatic
    fun <T> doAsync(
        receiver: T,
        exceptionHandler: ((Throwable) -> Unit)?,
        task: AsyncScope<T>.() -> Unit
    ): Future<*> {
        // The scope holds the receiver only weakly, so a queued task does not keep it alive.
        val scope = AsyncScope(WeakReference(receiver))
        return ScheduledExecutorHolder.executor.submit {
            try {
                task(scope)
            } catch (t: Throwable) {
                // Every Throwable is caught inside the task, so a failure handled here does not
                // come out through the returned Future.
                exceptionHandler?.invoke(t) ?: e("AsyncTask", "task failed.", t)
            }
        }
    }

    @JvmStatic
    fun runTask(exceptionHandler: ((Throwable) -> Unit)?, task: (AsyncScope<*>) -> Unit): Future<*> =
        doAsync(null, exceptionHandler, task)

    /** Android's hidden ServiceManager statics. */
    @JvmStatic
    fun serviceManager(): ServiceManagerStatic =
        BlackReflection.create(ServiceManagerStatic::class.java, null, false)

    @JvmStatic
    fun getServiceManager(): ServiceManagerStatic = serviceManager()

    @JvmStatic
    fun handlerContext(handler: Any?): HandlerContext =
        BlackReflection.create(HandlerContext::class.java, handler, false)

    @JvmStatic
    fun serviceConnectionO(connection: Any?): IServiceConnectionOContext =
        BlackReflection.create(IServiceConnectionOContext::class.java, connection, false)

    /**
     * Java source of the forwarder generated for the interface className: a Stub subclass that
     * hands each call to the real interface set by setRealInterface.
     */
    @JvmStatic
    fun format(className: String): String {
        val clazz = Class.forName(className)
        // For example, a.b.IFoo becomes the class name a_b_IFoo.
        val name = className.replace(".", "_")
        val out = StringBuilder("package com.zenvolix.lib.generate;\n\n")
        // A nested interface's $ becomes a dot, so the Stub reference is valid Java source.
        out.append("public class ").append(name).append(" extends ")
            .append(clazz.name.replace('$', '.')).append(".Stub {\n")
            .append("    private ").append(clazz.canonicalName).append(" real;\n\n")
            .append("    public void setRealInterface(").append(clazz.canonicalName).append(" real) {\n")
            .append("        this.real = real;\n    }\n")
        for (m in clazz.declaredMethods) {
            // Only instance methods get a forwarder; static methods stay on the interface.
            if (Modifier.isStatic(m.modifiers)) continue
            // Parameters are named arg0, arg1 and so on by position, because only their types are
            // read.
            val params = m.parameterTypes.mapIndexed { i, p -> "${p.canonicalName} arg$i" }
            val args = m.parameterTypes.indices.joinToString(", ") { "arg$it" }
            val call = "real.${m.name}($args);"
            out.append("\n    @Override\n    public ").append(m.returnType.canonicalName).append(' ')
                .append(m.name).append('(').append(params.joinToString(", ")).append(')')
            if (m.exceptionTypes.isNotEmpty()) {
                out.append(" throws ").append(m.exceptionTypes.joinToString(", ") { it.canonicalName })
            }
            out.append(" {\n        ")
                .append(if (m.returnType == Void.TYPE) call else "return $call").append("\n    }\n")
        }
        return out.append("}\n").toString()
    }
}

/** Logs this value at error level and hands it back. */
fun <T> T.loge(): T = also { LogUtils.e("FCore", toString()) }
