/*
 * Single-method callback; the capturing side supplies both arguments.
 */
package unnamed

/** Called with the folder of a captured crash log; emergency is set when it could not be stored. */
interface CrashHandler {
    fun handleCrash(logPath: String, emergency: String?)
}
