/*
 * Builds throwaway APKs for tests by running aapt in a work directory named after the package.
 * build writes the manifest and any resource files there, packages them against the framework
 * resources, and can then append a native library entry with a second aapt call. The default
 * manifest comes from manifest(), which derives every component name, action and authority from
 * the package name and version code. Every command goes through run, which fails the test with
 * aapt's own output when a step exits non-zero or takes longer than a minute.
 */
package com.zenvolix.lib.testing

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Builds small APKs for the package-manager tests with Debian's aapt (needs `aapt` on the PATH and
 * /usr/share/android-framework-res/framework-res.apk): a manifest with a launcher activity, a
 * service, a receiver and a provider, each with an intent filter (or the [manifest] given, with
 * [resources] by path under res/). With [nativeAbi] the APK also carries an empty
 * lib/<abi>/libdummy.so.
 */
object TestApks {
    const val FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"

    fun build(
        dir: File, packageName: String, versionCode: Int = 1, nativeAbi: String? = null,
        manifest: String = manifest(packageName, versionCode), resources: Map<String, String> = emptyMap()
    ): File {
        // The work directory is also aapt's working directory, so the relative paths
        // "AndroidManifest.xml", "res" and "lib/..." below resolve inside it.
        val work = File(dir, "$packageName-src").apply { mkdirs() }
        File(work, "AndroidManifest.xml").writeText(manifest)
        // Keys are paths under res/: "xml/authenticator.xml" becomes
        // <work>/res/xml/authenticator.xml, and its parent folders are created before the write.
        resources.forEach { (path, text) -> File(work, "res/$path").apply { parentFile.mkdirs() }.writeText(text) }
        val apk = File(dir, "$packageName.apk")
        // -S is passed only when at least one resource file was written, so a build without
        // resources never names a res folder that does not exist.
        val res = if (resources.isEmpty()) emptyArray() else arrayOf("-S", "res")
        // -f lets a second build of the same package in the same directory overwrite the earlier
        // <package>.apk.
        run(work, "aapt", "package", "-f", "-M", "AndroidManifest.xml", *res, "-I", FRAMEWORK_RES, "-F", apk.path)
        // aapt add stores the entry under the path exactly as given, relative to the work
        // directory, so the archive gets lib/<abi>/libdummy.so; the library is 16 zero bytes.
        if (nativeAbi != null) {
            File(work, "lib/$nativeAbi").mkdirs()
            File(work, "lib/$nativeAbi/libdummy.so").writeBytes(ByteArray(16))
            run(work, "aapt", "add", apk.path, "lib/$nativeAbi/libdummy.so")
        }
        return apk
    }

    /**
     * Everything is derived from the arguments: for "com.t.mail" and versionCode 3 this gives
     * versionName "3.0", the view scheme "com.t.mail", the actions "com.t.mail.SYNC",
     * "com.t.mail.PING" and "com.t.mail.DATA", and the provider authority "com.t.mail.data", which
     * runs in the ":data" process.
     */
    fun manifest(packageName: String, versionCode: Int) = """
        <manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="$packageName" android:versionCode="$versionCode" android:versionName="$versionCode.0">
            <uses-sdk android:minSdkVersion="23" android:targetSdkVersion="34"/>
            <uses-permission android:name="android.permission.INTERNET"/>
            <application android:label="$packageName">
                <activity android:name=".MainActivity" android:exported="true">
                    <intent-filter>
                        <action android:name="android.intent.action.MAIN"/>
                        <category android:name="android.intent.category.LAUNCHER"/>
                    </intent-filter>
                    <intent-filter>
                        <action android:name="android.intent.action.VIEW"/>
                        <category android:name="android.intent.category.DEFAULT"/>
                        <data android:scheme="$packageName"/>
                    </intent-filter>
                </activity>
                <service android:name=".SyncService" android:exported="true">
                    <intent-filter><action android:name="$packageName.SYNC"/></intent-filter>
                </service>
                <receiver android:name=".BootReceiver" android:exported="true">
                    <intent-filter><action android:name="$packageName.PING"/></intent-filter>
                </receiver>
                <provider android:name=".DataProvider" android:authorities="$packageName.data"
                    android:exported="true" android:process=":data">
                    <intent-filter><action android:name="$packageName.DATA"/></intent-filter>
                </provider>
            </application>
        </manifest>
    """.trimIndent()

    private fun run(dir: File, vararg cmd: String) {
        // stderr is merged into stdout, so a failure message carries aapt's diagnostics and only
        // one stream has to be drained.
        val p = ProcessBuilder(*cmd).directory(dir).redirectErrorStream(true).start()
        // The output is read to the end before waiting, so the child never stalls on a full pipe
        // while the test is blocked in waitFor.
        val out = p.inputStream.bufferedReader().readText()
        // Because of &&, exitValue is read only after waitFor has seen the process end; a timeout
        // or a non-zero exit fails with the full command line and its output.
        check(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0) { "${cmd.joinToString(" ")} failed: $out" }
    }
}
