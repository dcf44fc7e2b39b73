/*
 * Checks several engine parts under Robolectric: the persisted settings object, the module-manager
 * binder reached through raw parcels, the launch counter, the host activity stack and the dx
 * class-file parsers. The tests share process-wide singletons such as SystemConfig,
 * PackageManagerService, LaunchCounter and ActivityStack. For that reason the settings test puts
 * every value back in a finally block. The xposed helper builds each transaction's request and
 * rethrows any exception the service wrote back, so a caller reads its result straight from the
 * returned parcel.
 */
package unnamed

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.IBinder
import android.os.Parcel
import com.android.dx.cf.cst.ConstantPoolParser
import com.android.dx.cf.direct.DirectClassFile
import com.android.dx.cf.direct.StdAttributeFactory
import com.android.dx.cf.attrib.AttRuntimeVisibleAnnotations
import com.android.dx.command.annotool.AnnotoolBridge
import com.zenvolix.lib.FCore
import com.zenvolix.lib.common.pm.InstallOption
import com.zenvolix.lib.common.pm.InstalledPackage
import com.zenvolix.lib.system.FSystemProvider
import com.zenvolix.lib.testing.TestApks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.util.Timer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.memberProperties

/** Engine settings, the Xposed switchboard, launch history, host activity tracking and the dx parsers. */
@RunWith(RobolectricTestRunner::class)
class SystemPartsTest {
    /**
     * Gives each test a fresh directory, and the module APK is built into it.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun everySettingIsStoredReadBackAndSeenByTheEngine() {
        // Registers one running process whose name ends in ":sc0", at pid 4343. The kill that a
        // settings change triggers, checked below, then has a pid that ShadowProcess can record.
        val am = FCore.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply { processName = "com.zenvolix.lib:sc0"; pid = 4343 }))
        // Type arguments are erased at run time, so this filter keeps every mutable property of
        // the object whatever its value type; the size check below pins that count.
        val settings = SystemConfig::class.memberProperties.filterIsInstance<KMutableProperty1<SystemConfig, Any>>()
        val before = settings.associateWith { it.get(SystemConfig) }
        // Every new value differs from the old one. A Boolean is flipped, and anything else is
        // cast to Int and raised by 7, so 3 becomes 10. A setting of any other type would fail
        // this cast.
        val set = before.mapValues { (_, v) -> if (v is Boolean) !v else (v as Int) + 7 }
        try {
            set.forEach { (p, v) -> p.set(SystemConfig, v) }
            assertTrue(ShadowProcess.wasKilled(4343)) // useOptRule changed: the core system restarts
            File(FCore.getContext().filesDir, "mmkv/f_system_config").setLastModified(0) // read anew from the file
            // 23 is the number of settings the object has now, so adding or removing one means
            // changing this number.
            assertEquals(23, settings.size)
            // The property name is the failure message, so a mismatch names the setting that did
            // not round-trip.
            settings.forEach { assertEquals(it.name, set[it], it.get(SystemConfig)) }
            val core = FCore.get()
            // Each engine query below must agree with the value just written. Zero and null are
            // passed where a query takes a caller, so the answer comes from the setting alone.
            assertEquals(set.byName("virtualUid"), core.isVirtualUid())
            assertEquals(set.byName("visitExternalApp"), core.isVisibleExternalApp(0, null))
            assertEquals(set.byName("enableLauncherView"), core.isEnableLauncherView())
            assertEquals(set.byName("allowSystemInteraction"), core.allowSystemInteraction(0, null, null))
            assertEquals(set.byName("overrideOpPackageName"), core.isSamePkg)
        } finally {
            // Runs even when an assertion fails, so later tests in the same process see the
            // original settings.
            before.forEach { (p, v) -> p.set(SystemConfig, v) }
        }
    }

    /**
     * single throws if no property, or more than one, has the name.
     */
    private fun Map<KMutableProperty1<SystemConfig, Any>, Any>.byName(name: String) = entries.single { it.key.name == name }.value

    /**
     * Writes the interface token before the optional payload, which the stub needs before it reads
     * any arguments. The call uses flags 0, so it waits for the reply.
     */
    private fun xposed(binder: IBinder, code: Int, write: Parcel.() -> Unit = {}): Parcel {
        val data = Parcel.obtain().apply { writeInterfaceToken(XposedManagerStub.DESCRIPTOR); write() }
        // readException rethrows an exception the service wrote into the reply; otherwise it
        // leaves the parcel positioned at the result.
        return Parcel.obtain().also { binder.transact(code, data, it, 0); it.readException() }
    }

    @Test
    fun aModuleIsEnabledAndListedThroughTheRegisteredSwitchboard() {
        val apk = TestApks.build(tmp.root, MODULE)
        // With the module flag, an install for user 0 is refused, while one for user -4 succeeds.
        assertFalse(PackageManagerService.get().installPackage(apk.path, InstallOption(InstallOption.FLAG_XPOSED), 0).success)
        assertTrue(PackageManagerService.get().installPackage(apk.path, InstallOption(InstallOption.FLAG_XPOSED), -4).success)
        val binder = FCore.get().getService("xposed_manager")!!
        // The accepted install does not yet show the module as installed for user 0; the last
        // assertion shows that enabling it changes this.
        assertFalse(PackageManagerService.get().isPackageInstalled(MODULE, 0))

        // Booleans travel as ints here, so 1 means enabled.
        xposed(binder, XposedManagerStub.TRANSACTION_setEnable) { writeInt(1) }
        // Package then flag: the payload order must match the order in which the stub reads its
        // arguments.
        xposed(binder, XposedManagerStub.TRANSACTION_setModuleEnable) { writeString(MODULE); writeInt(1) }

        assertEquals(1, xposed(binder, XposedManagerStub.TRANSACTION_isEnabled).readInt())
        assertEquals(1, xposed(binder, XposedManagerStub.TRANSACTION_isModuleEnabled) { writeString(MODULE) }.readInt())
        // A package that was never enabled reads back as 0.
        assertEquals(0, xposed(binder, XposedManagerStub.TRANSACTION_isModuleEnabled) { writeString("com.other") }.readInt())
        val modules = xposed(binder, XposedManagerStub.TRANSACTION_getInstalledExPackages).createTypedArrayList(InstalledPackage.CREATOR)!!
        assertEquals(listOf(MODULE), modules.map { it.packageName })
        assertTrue(PackageManagerService.get().isPackageInstalled(MODULE, 0))
    }

    @Test
    fun launchesAreCountedMostLaunchedFirst() {
        // For user 0 this gives com.b three launches, com.a two and com.c one, so the top two are
        // com.b and then com.a.
        listOf("com.a", "com.b", "com.b", "com.c", "com.a", "com.b").forEach { LaunchCounter.recordLaunch(it, 0) }
        // This launch goes to user 1, and com.c still does not come out ahead of com.a for user 0.
        LaunchCounter.recordLaunch("com.c", 1)
        assertEquals(listOf("com.b" to 0, "com.a" to 0), LaunchCounter.topLaunches(2))
        // A limit of 0 gives an empty list rather than an error.
        assertEquals(emptyList<Pair<String, Int>>(), LaunchCounter.topLaunches(0))
    }

    @Test
    fun hostActivitiesAreTrackedAndFinishedAll() {
        FSystemProvider.caller.callProvider("fv_service", null) // Android creates it at start, Robolectric on first use
        val stack = ActivityStack.INSTANCE
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        // The newest activity comes first, so the second activity launched leads the list.
        assertEquals(listOf(second.get(), first.get()), stack.activities)
        assertTrue(stack.foreground)

        // finishAll only asks each activity to finish. The stack keeps them until the lifecycle
        // below destroys them, and only after that is it empty and no longer in the foreground.
        stack.finishAll()
        assertTrue(first.get().isFinishing && second.get().isFinishing)
        first.pause().stop().destroy()
        second.pause().stop().destroy()
        assertFalse(stack.foreground)
        assertTrue(stack.activities.isEmpty())
    }

    @Test
    fun dxReadsAClassThroughTheLibrarysMemberListsAndAnnotationScanner() {
        // Reads this test class's own compiled bytes from the class path.
        val bytes = javaClass.getResourceAsStream("SystemPartsTest.class")!!.readBytes()
        val cf = DirectClassFile(bytes, "unnamed/SystemPartsTest.class", false).apply { setAttributeFactory(StdAttributeFactory.THE_ONE) }
        // Per the class-file format, the fields follow the constant pool after 8 bytes: access
        // flags, this class, super class and the interface count, two bytes each. After that comes
        // a two-byte index for each interface. With no interfaces the fields start 8 bytes past
        // the pool's end.
        val fieldsAt = ConstantPoolParser(com.android.dx.util.ByteArray(bytes)).endOffset + 8 + 2 * cf.interfaces.size()
        val fields = FieldList(cf, cf.thisClass, fieldsAt, StdAttributeFactory.THE_ONE)
        // The method table follows the field table directly, so it starts where the field list's
        // parsing ended.
        val methods = MethodMemberList(cf, cf.thisClass, fields.endOffset, StdAttributeFactory.THE_ONE).apply { endOffset } // parses
        // The library's lists must give the same names, in the same order, as dx's own parse of
        // the file.
        assertEquals((0 until cf.fields.size()).map { cf.fields[it].name }, (0 until fields.fieldList.size()).map { fields.fieldList[it].name })
        assertEquals((0 until cf.methods.size()).map { cf.methods[it].name }, (0 until methods.methods.size()).map { methods.methods[it].name })

        val scanner = AnnotationScanner(AnnotoolBridge.Main.Arguments("--annotation=org.junit.runner.RunWith", "--print=innerclass"))
        AnnotationScanner.scanType(scanner, cf, cf.attributes.findFirst(AttRuntimeVisibleAnnotations.ATTRIBUTE_NAME) as AttRuntimeVisibleAnnotations)
        // With the innerclass printing mode, the assertions expect a name nested under the matched
        // class to count and the matched class itself not to.
        assertTrue(AnnotationScanner.isInsideMatched(scanner, "unnamed/SystemPartsTest\$Inner"))
        assertFalse(AnnotationScanner.isInsideMatched(scanner, "unnamed/SystemPartsTest"))

        val synced = CountDownLatch(1)
        // The task runs on the Timer's own thread, and the latch waits up to 5 seconds for its
        // callback.
        Timer().schedule(ServiceTimerTask { synced.countDown() }, 0)
        assertTrue(synced.await(5, TimeUnit.SECONDS))
    }

    companion object {
        /**
         * The package name of the module APK that the switchboard test builds and enables.
         */
        const val MODULE = "com.demo.module"
    }
}
