/*
 * Writes the network and cell requirement flags of an existing ProviderProperties in place, by
 * reflection.
 */
package com.zenvolix.mirror.android.location.provider

import top.niunaijun.blackreflection.annotation.BClassName

/** Private final fields of a ProviderProperties (S+). */
@BClassName("android.location.provider.ProviderProperties")
interface ProviderPropertiesContext {
    fun _set_mHasNetworkRequirement(value: Boolean)

    fun _set_mHasCellRequirement(value: Boolean)
}
