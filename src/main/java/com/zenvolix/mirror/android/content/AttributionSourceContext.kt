package com.zenvolix.mirror.android.content

import top.niunaijun.blackreflection.annotation.BClassName

/** Names android.content.AttributionSource (S+); callers use it only to resolve that class. */
@BClassName("android.content.AttributionSource")
interface AttributionSourceContext
