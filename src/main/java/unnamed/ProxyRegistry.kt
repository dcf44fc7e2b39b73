/*
 * Creates an object of a class that declares no constructor of its own. It allocates the object
 * and runs on it only the no-argument constructor of the nearest ancestor that has one. It first
 * tries ObjectStreamClass's hidden methods, and where those are missing it falls back to the
 * serialization constructor factory. On both paths no constructor of cls runs, so cls's own field
 * initializers are skipped.
 */
package unnamed

/**
 * Makes the generated forwarders (ServiceStubRegistry), which declare no constructor: the object is
 * allocated and only the constructor of its nearest superclass that takes none (its Stub's) runs
 * on it, so the Binder underneath is set up.
 */
class ProxyRegistry {

    fun create(cls: Class<*>): Any {
        var base: Class<*> = cls.superclass
        // The search starts at the superclass, never at cls itself, and climbs until some class
        // declares a constructor without parameters.
        while (base.declaredConstructors.none { it.parameterTypes.isEmpty() }) base = base.superclass
        return try {
            // Android's runtime: ObjectStreamClass allocates cls and runs base's constructor on it.
            val osc = Class.forName("java.io.ObjectStreamClass")
            // getConstructorId gives a long handle for base's no-argument constructor, and
            // newInstance then runs that constructor on a fresh cls object.
            val ctorId = osc.getDeclaredMethod("getConstructorId", Class::class.java).apply { isAccessible = true }
                .invoke(null, base) as Long
            osc.getDeclaredMethod("newInstance", Class::class.java, java.lang.Long.TYPE).apply { isAccessible = true }
                .invoke(null, cls, ctorId)!!
        } catch (e: NoSuchMethodException) {
            // A JVM: the serialization constructor does the same.
            val factory = Class.forName("sun.reflect.ReflectionFactory")
            val reflection = factory.getMethod("getReflectionFactory").invoke(null)
            // The constructor this returns builds a cls instance but runs base's constructor, so
            // its newInstance takes no arguments.
            val ctor = factory.getMethod("newConstructorForSerialization", Class::class.java, java.lang.reflect.Constructor::class.java)
                .invoke(reflection, cls, base.getDeclaredConstructor()) as java.lang.reflect.Constructor<*>
            ctor.newInstance()
        }
    }
}
