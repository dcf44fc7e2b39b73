package unnamed

import kotlin.reflect.KClass

/** On a ServiceProxy: the AIDL interface (its class name) whose calls it answers. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ProxyTarget(val value: String)

/** On a ServiceProxy: a class whose nested @ProxyMethod classes answer calls of the same interface too. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class HookTarget(val value: KClass<*>)
