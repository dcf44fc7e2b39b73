/*
 * Checks under Robolectric that the engine runs as the server in the test process and that
 * starting the services registers their binders by name. It also checks that lookups return the
 * same binder inside and outside the server, and that background tasks report their failures.
 */
package com.zenvolix.lib

import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.LogUtils
import unnamed.PackageManagerService
import unnamed.ServiceRegistry
import unnamed.SystemConfig
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/** The example host app (robolectric.properties) starts the engine; Android creates FSystemProvider. */
@RunWith(RobolectricTestRunner::class)
class EngineStartTest {

    @Test
    fun hostAppStartsTheEngine() {
        assertEquals(RuntimeEnvironment.getApplication().packageName, FCore.get().context.packageName)
        assertEquals("com.zenvolix.lib", FCore.hostPkg)
        assertEquals(Process.myUid(), FCore.getHostUid())
        assertTrue(FCore.isServer())
        assertFalse(FCore.isClient)
        // The flag is set back to true at the end, so later tests see it as it was before.
        SystemConfig.virtualUid = false
        assertFalse(FCore.get().isVirtualUid())
        SystemConfig.virtualUid = true
    }

    @Test
    fun systemProviderRegistersEachServiceUnderItsName() {
        val names = ServiceRegistry.services.keys
        assertTrue(names.containsAll(listOf("user_manager", "package_manager", "process_manager", "system_monitor_manager")))
        // Identity, not equality: the registry must hold the service's own binder.
        assertSame(PackageManagerService.get().asBinder(), ServiceRegistry.services["package_manager"])
    }

    @Test
    fun anyProcessFindsAServiceByName() {
        val registered = ServiceRegistry.services["user_manager"]
        assertSame(registered, FCore.get().getService("user_manager"))
        // Acting as a client process makes getService take the provider path, and finally restores
        // server mode even when an assertion fails.
        FCore.isServer = false
        try {
            // Outside the server the lookup goes through FSystemProvider's "fv_service" call.
            assertSame(registered, FCore.get().getService("user_manager"))
            // An unknown name comes back as null rather than an error.
            assertNull(FCore.get().getService("no_such_service"))
        } finally {
            FCore.isServer = true
        }
    }

    @Test
    fun backgroundTasksRunOnTheScopeAndReportFailures() {
        var seen: Throwable? = null
        // The error handler receives the thrown exception, and get waits up to five seconds, so a
        // task that hangs fails the test.
        LogUtils.doAsync(FCore.get(), { seen = it }) { throw IllegalStateException("task") }.get(5, TimeUnit.SECONDS)
        assertEquals("task", seen?.message)
        try {
            // With no handler, a failure surfaces through get as an ExecutionException, whose
            // cause is rethrown so the test reports the real error.
            LogUtils.doAsync(FCore.get(), null, StartServicesAction).get(5, TimeUnit.SECONDS)
        } catch (e: ExecutionException) {
            throw e.cause!!
        }
    }
}
