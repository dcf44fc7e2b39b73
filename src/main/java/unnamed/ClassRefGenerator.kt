/*
 * Writes one .java file per class name into outputDir, with text from LogUtils.format; a name that
 * throws is logged and skipped, so the remaining names still run.
 */
package unnamed

import java.io.File
import java.util.ArrayList

class ClassRefGenerator(
    private val outputDir: File,
    private val classNames: ArrayList<String>
) : (AsyncScope<*>) -> Unit {

    override fun invoke(scope: AsyncScope<*>) {
        FileUtils.mkdirs(outputDir)
        for (c in classNames) {
            try {
                val res = LogUtils.format(c)
                // For example, a.b.C becomes a_b_C.java.
                val clazzFile = File(outputDir, c.replace(".", "_") + ".java")
                clazzFile.writeText(res)
            } catch (t: Throwable) {
                LogUtils.warn("ServiceStubGenerate", "generateClassRef error.", t)
            }
        }
    }
}
