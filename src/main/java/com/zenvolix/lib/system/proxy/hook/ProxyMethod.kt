package com.zenvolix.lib.system.proxy.hook

/** On a MethodProxy class nested in a ServiceProxy (or its HookTarget): the binder method it answers. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ProxyMethod(val value: String)
