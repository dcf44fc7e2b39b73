/*
 * Exception that carries a return type's Class and no message.
 */
package unnamed

class ReturnTypeException(val returnType: Class<*>) : Exception() {
}
