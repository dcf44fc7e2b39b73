/*
 * A thin wrapper over the hidden PackageParser, used in a fixed order: create a parser, parse an
 * APK, then collect its certificates. One shared instance is kept in the companion.
 */
package unnamed

import android.content.pm.PackageParser
import java.io.File

/** Android's hidden PackageParser, as the install step uses it. */
class PackageParserCompat {

    fun createPackageParser(): PackageParser = PackageParser()

    fun parsePackage(parser: PackageParser, apk: File, flags: Int): PackageParser.Package = parser.parsePackage(apk, flags)

    /**
     * Reads the APK's signatures into the package. An APK that carries none (one built only by
     * aapt) is still accepted: its signatures stay empty.
     */
    fun collectCertificates(parser: PackageParser, pkg: PackageParser.Package, flags: Int) {
        try {
            // Any nonzero flags turns the boolean argument on. A PackageParserException is logged
            // and swallowed, while other exceptions still propagate.
            PackageParser.collectCertificates(pkg, flags != 0)
        } catch (e: PackageParser.PackageParserException) {
            LogUtils.warn("PackageParserCompat", "${pkg.packageName}: no certificates (${e.message})")
        }
    }

    companion object {
        @JvmField
        val instance = PackageParserCompat()
    }
}
