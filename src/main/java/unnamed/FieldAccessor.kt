/*
 * An accessor is built in steps: the factory fixes the class and perhaps an instance, and
 * field(name) returns a new accessor that also holds the Field found. get and set then use that
 * Field, and calling them before field throws IllegalStateException. The search starts at the
 * class itself and walks upward, so the nearest declaration of a name wins, as when a subclass
 * field shadows a superclass one.
 */
package unnamed

import java.lang.reflect.Field
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * Field access by reflection: `on(class)` or `of(instance)`, then `field(name)`, then
 * `get<T>()` (read from caller) or `set(target, value)`. The field is looked up in the class and
 * its superclasses and made accessible.
 */
class FieldAccessor private constructor(
    private val type: Class<*>,
    /** The instance fields are read from; null for static fields. */
    @JvmField var caller: Any?,
    private val field: Field?
) {
    /** The instance this accessor is bound to, the same as caller. */
    val target: Any?
        get() = caller

    /** Returns obj when it is null or an instance of this accessor's class, else throws. */
    fun checkCaller(obj: Any?): Any? {
        // When the check fails obj cannot be null, because null passes, so the !! only builds the
        // message.
        require(obj == null || type.isInstance(obj)) { "${obj!!.javaClass.name} is not a ${type.name}" }
        return obj
    }

    /** An accessor for the named field, bound to the same caller; throws when there is none. */
    fun field(name: String): FieldAccessor {
        var c: Class<*>? = type
        while (c != null) {
            try {
                // getDeclaredField sees private fields but not inherited ones, which is why the
                // loop walks up the superclasses.
                return FieldAccessor(type, caller, c.getDeclaredField(name).apply { isAccessible = true })
            } catch (e: NoSuchFieldException) {
                c = c.superclass
            }
        }
        throw NoSuchFieldException("${type.name}.$name")
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(): T = requireField().get(caller) as T

    /**
     * The target is passed in and may differ from caller; it is null for a static field.
     */
    fun set(target: Any?, value: Any?): FieldAccessor {
        requireField().set(target, value)
        return this
    }

    private fun requireField(): Field = field ?: throw IllegalStateException("no field chosen on ${type.name}")

    companion object {
        @JvmStatic
        fun on(clazz: Class<*>): FieldAccessor = FieldAccessor(clazz, null, null)

        /** Throws for null; after it returns, Kotlin callers know obj is not null. */
        @OptIn(ExperimentalContracts::class)
        @JvmStatic
        fun of(obj: Any?): FieldAccessor {
            contract { returns() implies (obj != null) }
            requireNotNull(obj) { "no instance to reflect on" }
            // The class is the runtime class of obj, not its declared type.
            return FieldAccessor(obj.javaClass, obj, null)
        }
    }
}
