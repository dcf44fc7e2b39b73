package com.zenvolix.example

import com.zenvolix.lib.FCore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import unnamed.ServiceRegistry

/**
 * The README's start command: Robolectric starts ExampleHostApp the way Android starts a host app
 * (its Application, then the library's providers), and this prints what the engine did.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleHostApp::class)
class ExampleHost {
    @Test
    fun run() {
        println("host ${FCore.hostPkg} uid ${FCore.hostUid1} server process: ${FCore.isServer}")
        println("services registered: ${ServiceRegistry.services.keys.sorted()}")
    }
}
