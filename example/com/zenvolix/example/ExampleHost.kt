/*
 * Runs the engine end to end inside Robolectric. The configured Application starts the engine, and
 * the test prints the host identity and the registered services. When the apk system property is
 * set, it drives one package through install, launch, data export and import, and uninstall. Each
 * step uses a binder the engine hands out by name (package_manager, data_manager). The order
 * matters: the package must be installed before it is resolved and launched, and exported before
 * the zip is read. Most steps only print their outcome; the run ends early only where a later step
 * needs an earlier result.
 */
package com.zenvolix.example

import android.content.Intent
import android.os.Binder
import android.os.Looper
import com.zenvolix.lib.FCore
import com.zenvolix.lib.common.FMessageResult
import com.zenvolix.lib.common.pm.InstallOption
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.ActivityManagerServiceHolder
import unnamed.DataManagerInterface
import unnamed.LaunchPreloadTest.RecordingActivityManagerNative
import unnamed.activities.AppApk
import unnamed.activities.SandboxPm
import unnamed.activities.launchStub
import unnamed.IFPackageManagerService
import unnamed.ProcessManager
import unnamed.ServiceRegistry
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile

/**
 * The README's start command: Robolectric starts ExampleHostApp the way Android starts a host app
 * (its Application, then the library's providers), and this prints what the engine did. With
 * -Dapk=<path> it installs that APK for user 0, lists the installed packages, resolves the
 * package's launcher activity, launches it (its process starts in a :scN slot, the system is asked
 * for a stub activity, and the placeholder the system creates turns into the app's activity),
 * exports its data to a zip and imports it back (the data manager's binder) and uninstalls it again, through the
 * package manager's binder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleHostApp::class, shadows = [RecordingActivityManagerNative::class, AppApk::class, SandboxPm::class])
class ExampleHost {
    @Test
    fun run() {
        println("host ${FCore.hostPkg} uid ${FCore.hostUid} server process: ${FCore.isServer}")
        println("services registered: ${ServiceRegistry.services.keys.sorted()}")
        // A missing or blank property stops the run after the identity lines, so the test also
        // passes without an APK.
        val apk = System.getProperty("apk")?.takeIf { it.isNotBlank() } ?: return
        // FCore.isServer decides where this binder comes from: in the server process the registry,
        // otherwise a call through FSystemProvider.
        val pms = IFPackageManagerService.Stub.Proxy(FCore.get().getService("package_manager"))
        val result = pms.installPackage(apk, InstallOption(), 0)
        println("install $apk: ${if (result.success) "installed ${result.packageName}" else "refused: ${result.msg}"}")
        println("installed: ${pms.getInstalledPackageList(0).map { it.packageName }}")
        // A refused install that carries no package name ends the run here. A refusal built with a
        // package name still goes on to the launch.
        val pkg = result.packageName ?: return
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg)
        println("launcher of $pkg: ${pms.resolveActivity(launcher, 0, null, 0)?.activityInfo?.name}")
        println("launch $pkg: ${FCore.get().launchApk(pkg, 0)}")
        // Polls up to 100 times, and each miss idles the main looper and sleeps 50 ms, so the wait
        // is about 5 s plus looper work. firstOrNull stops at the first record found and gives
        // null if the process never appears.
        val process = (1..100).asSequence()
            .map { ProcessManager.get().findProcess(pkg, pkg, 0).also { if (it == null) waitOnMainThread() } }
            .firstOrNull { it != null }
        println("process started: $process")
        // The shadowed activity manager queues each start request it sees; this waits up to 5 s
        // for the first one.
        val stub = RecordingActivityManagerNative.started.poll(5, TimeUnit.SECONDS)
        println("stub the system is asked to start: ${stub?.component?.className}")
        if (stub != null) {
            // the system creates the placeholder in the app's process; a JVM cannot load the APK's classes
            val made = runCatching { launchStub(stub, Binder()) }
            val top = ActivityManagerServiceHolder.get().getTasks(1, pkg, 0).firstOrNull()?.topActivity
            println("the placeholder becomes: ${top?.className} (${if (made.isSuccess) "created" else "not on this JVM's class path"})")
        }
        // The !! throws when no data_manager binder is registered. The zip goes in the host's
        // cache dir, named after the package, e.g. com.a.b.zip.
        val data = DataManagerInterface.DataManagerStub.DataManagerProxy(FCore.get().getService("data_manager")!!)
        val zip = File(FCore.getContext().cacheDir, "$pkg.zip").path
        val exported = data.exportAppData(0, pkg, zip)
        println("export $pkg to $zip: ${exported.text()}")
        // The entries are listed only after a successful export, because otherwise the file may
        // not be there.
        if (exported.success) println("entries: ${ZipFile(zip).use { z -> z.entries().toList().map { it.name } }}")
        println("import $zip: ${data.importAppData(0, zip).text()}")
        // The uninstall's result is not read; the list printed next shows whether the package is
        // gone.
        pms.uninstallPackage(pkg, 0)
        println("after uninstall: ${pms.getInstalledPackageList(0).map { it.packageName }}")
    }

    /** The main thread runs what a starting process hands it (its providers are made there), then waits a little. */
    private fun waitOnMainThread() {
        // Runs the queued main-thread messages first, so a starting process can finish its work
        // there before the next findProcess.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    /**
     * Turns a data-manager answer into "done", or into "failed: " followed by its message.
     */
    private fun FMessageResult.text() = if (success) "done" else "failed: $message"
}
