/*
 * Loads the built resources and the merged manifest through Robolectric. It checks that the
 * layouts inflate with the view types the code expects, and that the system provider, a proxy
 * provider slot and a proxy activity stub resolve with their expected class names, processes and
 * launch settings.
 */
package com.zenvolix.lib

import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The resources aapt builds and the manifest's components, as Android loads them. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun layoutsInflateWithTheViewsTheCodeLooksUp() {
        val inflater = LayoutInflater.from(context)
        // Inflating without a parent is enough to check each id against its view type.
        val item = inflater.inflate(R.layout.item_activity_choose, null)
        assertTrue(item.findViewById<android.view.View>(R.id.ivIcon) is ImageView)
        assertTrue(item.findViewById<android.view.View>(R.id.tvTitle) is TextView)
        val launcher = inflater.inflate(R.layout.activity_launcher, null)
        assertTrue(launcher.findViewById<android.view.View>(R.id.iv_icon) is ImageView)
        // Passes as long as this layout inflates without throwing.
        inflater.inflate(R.layout.activity_choose, null)
        assertTrue(context.getString(R.string.open_with).isNotBlank())
    }

    @Test
    fun manifestDeclaresTheProvidersAndStubsInTheirSlots() {
        val pm = context.packageManager
        val system = pm.resolveContentProvider("com.zenvolix.lib.SystemManagerProvider", 0)!!
        assertEquals("com.zenvolix.lib.system.FSystemProvider", system.name)
        // The slot-7 proxy provider runs in process :sc7, the same process as the slot-7 activity
        // stub checked below.
        val slot = pm.resolveContentProvider("com.zenvolix.lib.proxy_content_provider_7", 0)!!
        assertEquals("com.zenvolix.lib.client.proxy.ProxyContentProvider\$P7", slot.name)
        assertEquals("com.zenvolix.lib:sc7", slot.processName)
        // The stub class name ends in _2, the part Task.topHolds reads as the slot index.
        val stub = pm.getActivityInfo(
            ComponentName(context, "com.zenvolix.lib.client.proxy.ProxyActivity\$LS_SingleTaskP7_2"), 0
        )
        // Launch mode, process and orientation all come from this stub's own manifest entry.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, stub.launchMode)
        assertEquals("com.zenvolix.lib:sc7", stub.processName)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, stub.screenOrientation)
    }
}
