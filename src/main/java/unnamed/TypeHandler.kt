/*
 * Formats Bundles and Intents for log lines, and IntentHandler reuses BundleHandler for an
 * intent's extras.
 */
package unnamed

import android.content.Intent
import android.os.Bundle

/** Turns a value of one type into the text a log line shows. */
interface TypeHandler<T> {
    fun format(data: T): String
}

class BundleHandler : TypeHandler<Bundle> {
    override fun format(data: Bundle): String =
        data.keySet().joinToString(", ", "Bundle[{", "}]") { "$it=${data.get(it)}" }
}

class IntentHandler : TypeHandler<Intent> {
    /**
     * A null extras Bundle adds nothing, so such an intent prints only its URI form between the
     * braces.
     */
    override fun format(data: Intent): String =
        "Intent { " + data.toUri(0) + (data.extras?.let { " extras=" + BundleHandler().format(it) } ?: "") + " }"
}
