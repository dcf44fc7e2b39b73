/*
 * Declares the single entry point, setup, that each hook implements.
 */
package com.zenvolix.lib.abs

/** A hook a virtual app's process installs once its config is known ("_init_"). */
interface FHook {
    fun setup()
}
