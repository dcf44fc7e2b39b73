/*
 * Starts the engine from attachBaseContext, which Android calls before it creates content
 * providers, so the engine is set up before FSystemProvider runs.
 */
package com.zenvolix.example

import android.app.Application
import android.content.Context
import com.zenvolix.lib.FCore

/** A host app's whole part: hand the engine its Context before Android creates the providers. */
class ExampleHostApp : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        FCore.get().startUp(base)
    }
}
