/*
 * Collects the ABI folders that hold .so files in an APK and checks them against the ABIs of this
 * process's bitness.
 */
package com.zenvolix.lib.utils

import android.os.Process
import java.io.File
import java.util.zip.ZipFile

/** Whether an APK's native code can run in this process. */
object AbiUtils {
    private val ABIS_64 = setOf("arm64-v8a", "x86_64", "mips64", "riscv64")
    private val ABIS_32 = setOf("armeabi", "armeabi-v7a", "x86", "mips")

    /**
     * True when the APK has no native libraries, or has them for an ABI of this process's
     * bitness (`lib/<abi>/<name>.so`). A 64-bit host cannot load a 32-bit-only APK, and the other way
     * round.
     */
    @JvmStatic
    fun isSupport(apk: File): Boolean {
        val abis = HashSet<String>()
        ZipFile(apk).use { zip ->
            for (entry in zip.entries()) {
                val parts = entry.name.split('/')
                // Only direct children count: lib/arm64-v8a/libfoo.so adds arm64-v8a, while
                // lib/arm64-v8a/sub/libfoo.so is ignored.
                if (parts.size == 3 && parts[0] == "lib" && parts[2].endsWith(".so")) abis.add(parts[1])
            }
        }
        if (abis.isEmpty()) return true
        // A 64-bit process given an APK with only armeabi-v7a libraries gets false; an ABI folder
        // in neither set never matches.
        return abis.any { it in (if (is64Bit()) ABIS_64 else ABIS_32) }
    }

    private fun is64Bit(): Boolean = try {
        Process.is64Bit()
    } catch (e: Throwable) {
        System.getProperty("os.arch").orEmpty().contains("64")
    }
}
